/*
 * Creates, looks up and deletes PropSheet objects. A sheet is stored through the database session,
 * or through the versioned session when it is created with a path. Each public create overload
 * forwards to createDBPropSheet or to the private createVersionedPropSheet. Both build the object
 * in createGenericPropSheet and then save it, and the versioned path first moves the sheet under a
 * versioned group's path. Lookups use the inherited entity, restore and Criteria helpers, and a
 * sheet restored from a handle goes through the read interceptor before it is returned. Deletion
 * only flags versioned sheets and removes unversioned ones from the database.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.persistence.AbstractPropertyFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

/**
 * Gets the database and versioned sessions, and the restore-by-id, handle and path helpers, from
 * the base factory.
 */
public class PropSheetFactoryImpl 
extends AbstractPropertyFactory<PropSheet> 
implements PropSheetFactory {

    /**
     * Plain database sheet with only a name: no template, definition or property values.
     */
    public PropSheet createPropSheet(PropSheetGroup propSheetGroup, String name) {
        return createDBPropSheet(propSheetGroup, name, null, null, null);
    }

    /**
     * Database sheet linked to a template sheet; the entries of propValues are applied after the
     * template is set.
     */
    public PropSheet createPropSheet(PropSheetGroup propSheetGroup, 
            PropSheet templatePropSheet, Map<String, String> propValues) {
        return createDBPropSheet(propSheetGroup, null, templatePropSheet, null, propValues);
    }
    
    /**
     * Database sheet built from a definition: its defaults are loaded first, and propValues then
     * overwrites only the names it contains.
     */
    public PropSheet createPropSheet(PropSheetGroup propSheetGroup, 
            PropSheetDef propSheetDef, Map<String, String> propValues) {
        return createDBPropSheet(propSheetGroup, null, null, propSheetDef, propValues);
    }

    /**
     * Versioned counterpart of the name-only overload; path may hold the token {id}, which is
     * replaced by the new sheet's id.
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup propSheetGroup, String name) {
        return createVersionedPropSheet(path, propSheetGroup, name, null, null, null);
    }

    /**
     * Same template handling as the database overload; only the session that saves the sheet
     * differs.
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup propSheetGroup,
            PropSheet templatePropSheet, Map<String, String> propValues) {
        return createVersionedPropSheet(path, propSheetGroup, null, templatePropSheet, null, propValues);
    }

    public PropSheet createVersionedPropSheet(String path, PropSheetGroup propSheetGroup,
            PropSheetDef propSheetDef, Map<String, String> propValues) {
        return createVersionedPropSheet(path, propSheetGroup, null, null, propSheetDef, propValues);
    }

    private PropSheet createDBPropSheet(PropSheetGroup propSheetGroup,
            String name, PropSheet templatePropSheet, PropSheetDef propSheetDef,
            Map<String, String> propValues) {

        // A null path leaves the sheet without a persistence path, so the database session owns
        // it.
        PropSheet propSheet = createGenericPropSheet(null, propSheetGroup, name, 
                templatePropSheet, propSheetDef, propValues);

        // save it
        getDBSession().save(propSheet);

        return propSheet;
    }

    private PropSheet createVersionedPropSheet(String path, PropSheetGroup propSheetGroup, String name,
            PropSheet templatePropSheet, PropSheetDef propSheetDef, 
            Map<String, String> propValues) {

        // if the prop sheet goes into a versioned prop sheet group
        // then place it below the group's path
        if (propSheetGroup != null && propSheetGroup.isVersioned()) {
            // A versioned group overrides any caller path. For example, a group path /groups/a
            // gives /groups/a/propSheets/{id}, and createGenericPropSheet fills in the id.
            path = propSheetGroup.getPersistenceData().getPath() + "/propSheets/{id}";
        }

        PropSheet propSheet = createGenericPropSheet(path, propSheetGroup, 
                name, templatePropSheet, propSheetDef, propValues);

        // save it
        getVCSession().saveOrUpdate(propSheet);

        return propSheet;
    }

    /**
     * Applies at most one of template, definition and name, in that priority. A name passed
     * together with a template or a definition is therefore ignored.
     */
    private PropSheet createGenericPropSheet(String path, PropSheetGroup propSheetGroup, String name,
            PropSheet templatePropSheet, PropSheetDef propSheetDef, 
            Map<String, String> propValues) {

        // create the prop sheet
        PropSheet propSheet = new PropSheet();

        // set the PropSheet path using the id if one is provided
        if (path != null) {
            // The id comes from the freshly constructed object, so the path is fixed to that id
            // before anything is saved.
            path = path.replace("{id}", propSheet.getId().toString());
            propSheet.getPersistenceData().setPath(path);
        }

        // associate the prop sheet with the group
        if (propSheetGroup != null) {
            propSheetGroup.addPropSheet(propSheet);
        }

        // use the template prop sheet if there is one,
        // otherwise the prop sheet def if there is one,
        // otherwise set the given name
        if (templatePropSheet != null) {
            propSheet.setTemplate(templatePropSheet);
        }
        else if (propSheetDef != null) {
            propSheet.setPropSheetDef(propSheetDef);
            // Defaults are loaded right after the definition is set, so the loop below replaces
            // only the values it names and keeps the rest.
            propSheet.setDefaultPropertiesFromPropSheetDef();
        }
        else if (name != null) {
            propSheet.setName(name);
        }

        // set any property values, keeping the defaults they do not name
        if (propValues != null) {
            // Entries are applied in the map's iteration order; an empty map leaves the sheet as
            // built above.
            for (Map.Entry<String, String> propValue : propValues.entrySet()) {
                propSheet.setPropValue(propValue.getKey(), propValue.getValue());
            }
        }

        return propSheet;
    }

    public PropSheet getPropSheetForId(UUID id) {
        PropSheet propSheet = null;

        try {
            // An IllegalArgumentException from the base lookup becomes a null result; any other
            // exception still reaches the caller.
            propSheet = getEntityForId(PropSheet.class, id, "PropSheet");
        } 
        catch (IllegalArgumentException e) {
            // return null
        }

        return propSheet;
    }

    public PropSheet getPropSheetForHandle(Handle handle) {
        PropSheet result = restore(handle);

        if (result != null) {
            // The read interceptor runs only for a non-null result, so an unresolved handle
            // returns null without any access check.
            assertReadAccess(result);
        }

        return result;
    }

    public List<PropSheet> getPropSheetsForPropSheetDef(PropSheetDef propSheetDef) {
        // query the database
        Criteria criteria = getDBSession().createCriteria(PropSheet.class);
        // Matches on the mapped propSheetDef association, so only sheets held in the database
        // session are searched.
        criteria.add(Restrictions.eq("propSheetDef", propSheetDef));
        return criteria.list();
    }

    public List<PropSheet> getPropSheetsForTemplate(PropSheet templatePropSheet) {
        // query the database
        Criteria criteria = getDBSession().createCriteria(PropSheet.class);
        Handle templateHandle = new Handle(templatePropSheet);
        // Templates are stored as handle strings, so the template is wrapped in a Handle and
        // compared by its string form. A stored string in any other format will not match.
        criteria.add(Restrictions.eq("templateHandleString", templateHandle.toString()));
        return criteria.list();
    }

    public List<PropSheet> getPropSheetsForPaths(List<String> paths, boolean skipVersionCount) {
        return restoreLatestWithPaths(paths, skipVersionCount);
    }

    public List<PropSheet> getPropSheetsForHandles(List<Handle> handles) {
        return restoreWithHandles(handles, true);
    }

    public Map<Handle, PropSheet> restoreWithHandlesIntoMap(Collection<Handle> handles) {
        return restoreWithHandlesIntoMap(handles, true);
    }

    public void deletePropSheet(PropSheet propSheet) {
        
        // Versioned sheets are only flagged as deleted in their persistence data and stay in
        // place; unversioned sheets are deleted through the database session at once.
        if (propSheet.isVersioned()) {
            // mark versioned prop sheet as deleted
            propSheet.getPersistenceData().setDeleted(true);
        }
        else {
            // delete DB prop sheet
            getDBSession().delete(propSheet);
        }
    }

    /**
     * The read check itself lives in the global interceptor registry, not in this factory.
     */
    private void assertReadAccess(PropSheet propSheet) {
        InterceptorRegistryLookup.getInterceptorRegistry().interceptRead(propSheet);
    }
}
