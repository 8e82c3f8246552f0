package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.vc.Handle;

/**
 * Looks up PropSheetGroups; reached through PropSheetGroupFactoryRegistry.getFactory().
 */
public interface PropSheetGroupFactory {
    /**
     * Returns the PropSheetGroup stored in the versioned store under the given handle.
     */
    public PropSheetGroup getPropSheetGroupForHandle(Handle handle);
}
