package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.Set;

/**
 * Finds the sheets built from a PropSheetDef. The library's caller hands one in through
 * PropertyConfiguration.setPropSheetLookup.
 */
public interface PropSheetLookup {
    /**
     * A Set, so each sheet appears at most once and no order is promised.
     */
    public Set<PropSheet> getPropSheetsForPropSheetDef(PropSheetDef propSheetDef);
}
