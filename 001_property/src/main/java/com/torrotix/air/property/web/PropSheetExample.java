/*
 * Runs one end-to-end scenario inside a single server transaction, so everything is committed
 * together when the work returns. It builds a definition with host, port and password properties
 * and a sheet from it that overrides host. It adds a second sheet that takes the first as template
 * and overrides host again, plus a versioned sheet that overrides port. It then prints the ids,
 * the versioned handle raw and URL-encoded, and the second sheet's flattened map.
 */
package com.torrotix.air.property.web;

import com.torrotix.air.property.prop_def.PropDef.PropDefType;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.TreeMap;

/**
 * The example: with the server's wiring and settings, makes a definition, a database sheet from
 * it, a sheet that uses that sheet as its template and a versioned sheet, and prints them.
 */
public class PropSheetExample {

    public static void main(String[] args) throws Exception {
        // The defaults of fromSettings keep the data in files under ./data, so repeated runs add
        // to the same database.
        PropSheetServer server = PropSheetServer.fromSettings();
        server.inTransaction(() -> {
            PropSheetDef propSheetDef = PropSheetDefFactoryRegistry.getFactory()
                    .createPropSheetDef(null, "database");
            propSheetDef.createPropDef(PropDefType.TEXT, "host").setDefaultValue("localhost");
            // The pattern is set before the default, so 5432 is checked against [0-9]+; the tests
            // show a non-matching default is refused.
            propSheetDef.createPropDef(PropDefType.VALIDATION_TEXT, "port").setPattern("[0-9]+");
            propSheetDef.getPropDef("port").setDefaultValue("5432");
            propSheetDef.createPropDef(PropDefType.SECURE, "password").setDefaultValue("secret");

            PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
            // Values absent from the map take the definition's defaults: host db.example.com, port
            // 5432, and the password default.
            PropSheet primary = factory.createPropSheet(null, propSheetDef,
                    Collections.singletonMap("host", "db.example.com"));
            // Passing a sheet instead of a definition makes it the template, so port and password
            // come from primary while host is replaced.
            PropSheet replica = factory.createPropSheet(null, primary,
                    Collections.singletonMap("host", "replica.example.com"));
            // The {id} in the path is filled with the new sheet's id, the form the tests use to
            // find a versioned sheet again by handle.
            PropSheet versioned = factory.createVersionedPropSheet("examples/{id}", null,
                    propSheetDef, Collections.singletonMap("port", "6543"));

            System.out.println("definition      " + propSheetDef.getId());
            System.out.println("primary sheet   " + primary.getId());
            System.out.println("replica sheet   " + replica.getId() + " (template: primary)");
            String handle = new Handle(versioned).toString();
            // The handle is percent-encoded as UTF-8 so it can stand as one segment of a request
            // path.
            System.out.println("versioned sheet " + handle + " (in a URL: "
                    + URLEncoder.encode(handle, StandardCharsets.UTF_8) + ")");
            // The TreeMap sorts the entries by property name so the printout is stable.
            System.out.println("replica, flattened: "
                    + new TreeMap<String, String>(replica.getFlatDereferencedPropMap()));
            return null;
        });
        System.exit(0);
    }
}
