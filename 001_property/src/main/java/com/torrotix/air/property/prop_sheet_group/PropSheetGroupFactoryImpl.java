/*
 * Answers handle lookups for PropSheetGroupFactory by passing the handle to restore, inherited
 * from AbstractPropertyFactory, which reads the group back.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.persistence.AbstractPropertyFactory;
import com.torrotix.air.vc.Handle;

/**
 * Looks up versioned PropSheetGroups in the versioned store.
 */
public class PropSheetGroupFactoryImpl extends AbstractPropertyFactory<PropSheetGroup> implements PropSheetGroupFactory {

    @Override
    public PropSheetGroup getPropSheetGroupForHandle(Handle handle) {
        return restore(handle);
    }
}
