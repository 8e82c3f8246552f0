package com.torrotix.air.property.persistence;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.Session;

/**
 * Base of the property factories: database objects are read through the configured
 * SessionLookup's session, versioned objects through the configured Repository.
 */
public abstract class AbstractPropertyFactory<T extends Persistent> {

    /**
     * Each call fetches the session from the current PropertyConfiguration; nothing is cached
     * here.
     */
    protected Session getDBSession() {
        return PropertyConfiguration.getInstance().getSessionLookup().getSession();
    }

    /**
     * Each call fetches the Repository from the current PropertyConfiguration.
     */
    protected Repository getVCSession() {
        return PropertyConfiguration.getInstance().getRepository();
    }

    /**
     * @return the entity with the given id, or null when there is none.
     * @throws IllegalArgumentException for a null id.
     */
    protected T getEntityForId(Class<T> type, UUID id, String entityName) {
        // A null id fails here with the entity name in the message, before the session is asked.
        if (id == null) {
            throw new IllegalArgumentException("A " + entityName + " id is required.");
        }

        // Session.get gives null when no row has the id, and casting null stays null.
        return type.cast(getDBSession().get(type, id));
    }

    /**
     * @return the entities found for the given ids, by id; ids with no entity are left out.
     */
    protected Map<UUID, T> getEntitiesForIds(Class<T> type, List<UUID> ids, String entityName) {
        // A HashMap, so the result keeps no order. Repeated ids give one entry, and an empty list
        // gives an empty map.
        Map<UUID, T> result = new HashMap<UUID, T>();
        for (UUID id : ids) {
            // A null id in the list throws IllegalArgumentException and ends the whole call.
            T entity = getEntityForId(type, id, entityName);
            if (entity != null) {
                result.put(id, entity);
            }
        }

        return result;
    }

    /**
     * @return the version the handle names, or null when there is none or it is deleted.
     */
    protected T restore(Handle handle) {
        return getVCSession().restore(handle);
    }

    protected List<T> restoreLatestWithPaths(List<String> paths, boolean skipVersionCount) {
        List<Handle> handles = new ArrayList<Handle>();
        for (String path : paths) {
            // Each path becomes a handle with version -1.
            handles.add(new Handle(path, -1));
        }

        return restoreWithHandles(handles, skipVersionCount);
    }

    /**
     * @return the objects found, in the order of the handles; handles with none are left out.
     */
    protected List<T> restoreWithHandles(List<Handle> handles, boolean skipVersionCount) {
        List<T> result = new ArrayList<T>();
        for (Handle handle : handles) {
            // skipVersionCount is passed straight to the Repository for every handle.
            T object = getVCSession().restore(handle, skipVersionCount);
            if (object != null) {
                result.add(object);
            }
        }

        return result;
    }

    protected Map<Handle, T> restoreWithHandlesIntoMap(Collection<Handle> handles, boolean skipVersionCount) {
        // LinkedHashMap keeps the handles' order. Equal handles share one entry, at the first
        // one's place.
        Map<Handle, T> result = new LinkedHashMap<Handle, T>();
        for (Handle handle : handles) {
            T object = getVCSession().restore(handle, skipVersionCount);
            if (object != null) {
                result.put(handle, object);
            }
        }

        return result;
    }
}
