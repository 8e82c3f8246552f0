package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.vc.Handle;

import java.util.UUID;

/**
 * Resolves a reference through the registered PropSheetFactory: a sheet id, or else the handle
 * string of a versioned sheet.
 */
public class DefaultPropSheetResolver implements PropSheetResolver {

    public PropSheet resolveReference(String reference) {
        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
        PropSheet result = null;

        // UUID.fromString throws IllegalArgumentException for text that is not a UUID. Catching it
        // lets such text fall through to the handle lookup.
        try {
            result = factory.getPropSheetForId(UUID.fromString(reference));
        }
        catch (IllegalArgumentException e) {
            // not an id
        }

        // A well-formed id that matches no sheet also falls through to the handle lookup.
        if (result == null) {
            result = factory.getPropSheetForHandle(new Handle(reference));
        }

        return result;
    }
}
