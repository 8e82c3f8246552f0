package com.torrotix.air.property.prop_sheet;

/**
 * Resolves the value of a PROP_SHEET_REF property to the sheet it names.
 */
public interface PropSheetResolver {
    /**
     * The reference is the property's stored text. DefaultPropSheetResolver accepts a sheet id or
     * a handle string.
     */
    public PropSheet resolveReference(String reference);
}
