/*
 * Creates, looks up, restores and deletes PropSheetDef entities, using a plain database session
 * for unversioned definitions and a version-control session for versioned ones. Both create
 * methods link the new definition and its group in both directions before saving it. The single-id
 * lookup passes a found entity through the read interceptor. Handle, bulk-id and path lookups are
 * handed straight to the inherited factory methods.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.persistence.AbstractPropertyFactory;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PropSheetDefFactoryImpl extends AbstractPropertyFactory<PropSheetDef> implements PropSheetDefFactory {

    @Override
    public PropSheetDef createPropSheetDef(PropSheetGroup group, String name) {
        PropSheetDef result = new PropSheetDef(name);
        // A null group gives a definition with no group; otherwise the back-reference and the
        // group's list are set together so both sides agree before the save.
        if (group != null) {
            result.setPropSheetGroup(group);
            group.addPropSheetDef(result);
        }
        
        // Saved through the database session, so definitions made here are not under version
        // control.
        getDBSession().save(result);
        
        return result;
    }
    
    @Override
    public PropSheetDef createVersionedPropSheetDef(String path, PropSheetGroup group, String name) {
        // For a versioned group the caller's path is ignored and the definition is nested under
        // the group. For example, a group path "/groups/g1" becomes
        // "/groups/g1/propSheetDefs/{id}".
        if (group != null && group.isVersioned()) {
            path = group.getPersistenceData().getPath() + "/propSheetDefs/{id}";
        }
        
        PropSheetDef result = new PropSheetDef(name);
        
        // The new object's id fills the "{id}" placeholder, so the id must already exist before
        // the save. With no versioned group, the caller's path must be non-null; a path without
        // "{id}" is used unchanged.
        path = path.replace("{id}", result.getId().toString());
        result.getPersistenceData().setPath(path);
        if (group != null) {
            result.setPropSheetGroup(group);
            group.addPropSheetDef(result);
        }
        
        // Versioned definitions go through the version-control session rather than the database
        // session.
        getVCSession().saveOrUpdate(result);
        
        return result;
    }

    @Override
    public PropSheetDef getPropSheetDefForId(UUID id) {
        PropSheetDef result = null;
        
        try {
            // An IllegalArgumentException from the lookup is caught, so the caller gets null, the
            // same as when no entity exists.
            result = getEntityForId(PropSheetDef.class, id, "PropSheetDef");
        }
        catch (IllegalArgumentException e) {
            // leave result null
        }
        
        if (result != null) {
            // The read interceptor runs only when an entity was found.
            interceptRead(result);
        }
        
        return result;
    }
    
    @Override
    public Map<UUID, PropSheetDef> getPropSheetDefsForIds(List<UUID> ids) {
        return getEntitiesForIds(PropSheetDef.class, ids, "PropSheetDef");
    }

    @Override
    public PropSheetDef getPropSheetDefForHandle(Handle handle) {
        return restore(handle);
    }
    
    @Override
    public Map<Handle, PropSheetDef> restoreWithHandlesIntoMap(Collection<Handle> handles) {
        return restoreWithHandlesIntoMap(handles, true);
    }
    
    @Override
    public List<PropSheetDef> getPropSheetDefsForPaths(List<String> paths, boolean skipVersionCount) {
        return restoreLatestWithPaths(paths, skipVersionCount);
    }

    @Override
    public void deletePropSheetDef(PropSheetDef propSheetDef) {
        // A versioned definition is only flagged as deleted and stays stored, while an unversioned
        // one is removed through the database session.
        if (propSheetDef.isVersioned()) {
            propSheetDef.getPersistenceData().setDeleted(true);
        }
        else {
            getDBSession().delete(propSheetDef);
        }
    }
    
    private void interceptRead(PropSheetDef propSheetDef) {
        InterceptorRegistryLookup.getInterceptorRegistry()
                .interceptRead(propSheetDef);
    }
}
