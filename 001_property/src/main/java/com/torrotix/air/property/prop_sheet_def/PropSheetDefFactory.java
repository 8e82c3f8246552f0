/*
 * Declares how callers create, find and delete PropSheetDefs, with a database creation form and a
 * versioned one that also takes a path.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Creates, looks up and deletes PropSheetDefs; reached through
 * PropSheetDefFactoryRegistry.getFactory().
 */
public interface PropSheetDefFactory {
    public PropSheetDef createPropSheetDef(PropSheetGroup group, String name);

    public PropSheetDef createVersionedPropSheetDef(String path, PropSheetGroup group, String name);

    public PropSheetDef getPropSheetDefForId(UUID id);

    /**
     * Keyed by id; AbstractPropertyFactory.getEntitiesForIds builds a map of this shape, leaving
     * out ids that have no entity.
     */
    public Map<UUID, PropSheetDef> getPropSheetDefsForIds(List<UUID> ids);

    public PropSheetDef getPropSheetDefForHandle(Handle handle);

    public Map<Handle, PropSheetDef> restoreWithHandlesIntoMap(Collection<Handle> handles);

    public List<PropSheetDef> getPropSheetDefsForPaths(List<String> paths, boolean skipVersionCount);

    public void deletePropSheetDef(PropSheetDef propSheetDef);
}
