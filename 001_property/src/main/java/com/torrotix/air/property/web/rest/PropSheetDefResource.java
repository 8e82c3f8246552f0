/*
 * Renders a PropSheetDef as JSON through the AbstractResource base, supplying only the basic form
 * with id, name and description. One shared instance is reached through getInstance.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.webext.util.AbstractResource;

import org.codehaus.jettison.json.JSONObject;

/**
 * JSON of a PropSheetDef.
 */
public class PropSheetDefResource extends AbstractResource<PropSheetDef> {
    private static PropSheetDefResource instance = new PropSheetDefResource();

    public static PropSheetDefResource getInstance() {
        return instance;
    }

    /**
     * Only these three fields make up the basic form; the definition's properties are not
     * included.
     */
    @Override
    protected JSONObject getBasicJSON(PropSheetDef propSheetDef) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", propSheetDef.getId());
        result.put("name", propSheetDef.getName());
        result.put("description", propSheetDef.getDescription());

        return result;
    }
}
