/*
 * Declares how callers create, find and delete PropSheets. Each create call comes in a database
 * form and a versioned form that also takes a path, and each builds a sheet either empty with a
 * name, from a template sheet, or from a PropSheetDef with property values.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Creates, looks up and deletes PropSheets; reached through PropSheetFactoryRegistry.getFactory().
 */
public interface PropSheetFactory {
    public PropSheet createPropSheet(PropSheetGroup propSheetGroup, String name);

    public PropSheet createPropSheet(PropSheetGroup propSheetGroup,
            PropSheet templatePropSheet, Map<String, String> propValues);

    public PropSheet createPropSheet(PropSheetGroup propSheetGroup,
            PropSheetDef propSheetDef, Map<String, String> propValues);

    public PropSheet createVersionedPropSheet(String path, PropSheetGroup propSheetGroup, String name);

    public PropSheet createVersionedPropSheet(String path, PropSheetGroup propSheetGroup,
            PropSheet templatePropSheet, Map<String, String> propValues);

    public PropSheet createVersionedPropSheet(String path, PropSheetGroup propSheetGroup,
            PropSheetDef propSheetDef, Map<String, String> propValues);

    /**
     * DefaultPropSheetResolver treats a null result here as not found and then tries the reference
     * as a handle.
     */
    public PropSheet getPropSheetForId(UUID id);

    public PropSheet getPropSheetForHandle(Handle handle);

    public List<PropSheet> getPropSheetsForPropSheetDef(PropSheetDef propSheetDef);

    public List<PropSheet> getPropSheetsForTemplate(PropSheet templatePropSheet);

    /**
     * Takes the same skipVersionCount flag that AbstractPropertyFactory passes on to the
     * repository's restore.
     */
    public List<PropSheet> getPropSheetsForPaths(List<String> paths, boolean skipVersionCount);

    public List<PropSheet> getPropSheetsForHandles(List<Handle> handles);

    public Map<Handle, PropSheet> restoreWithHandlesIntoMap(Collection<Handle> handles);

    public void deletePropSheet(PropSheet propSheet);
}
