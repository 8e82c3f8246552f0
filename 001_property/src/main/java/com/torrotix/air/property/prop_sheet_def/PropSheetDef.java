/*
 * Persistent definition of a property sheet: an ordered list of PropDef entries that can extend a
 * template definition, plus links to the sheets built from it and to a group. Each link is kept in
 * a form chosen by versioning. A mapped entity reference is used when both sides are unversioned,
 * an id when this definition is versioned but the target is not, and a handle or handle string
 * when the target is versioned. The getters resolve whichever form is set through the factory
 * registries. Most mutators run assertCanModifyIfDbPersistent, which runs the write interceptor
 * once per load for unversioned definitions, and then mark the persistence data dirty. Adding or
 * removing a PropDef also sends an event when an event sender is configured.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefCreatedEvent;
import com.torrotix.air.property.prop_def.PropDefDeletedEvent;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet.PropSheetHandle;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "propSheetsCache")
@Entity
@Table(name = "ps_prop_sheet_def")
public class PropSheetDef
extends AbstractEntity<UUID> 
implements Persistent {

    // constants
    private final static long serialVersionUID = 415302221908L;

    // variables
    @Transient
    private PersistenceData persistenceData = new PersistenceData(this, true);

    // PropSheetDef id
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id = IDGenerator.createID();
    
    // PropSheetDef name
    @Column(name = "name")
    String name;
    
    // PropSheetDef description
    @Column(name = "description")
    String description;

    /**
     * The definition's own PropDefs in display order. index_order stores each position from 0, so
     * movePropDef changes what is saved, and orphanRemoval deletes a PropDef dropped from the
     * list.
     */
    @OneToMany(orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    @IndexColumn(
            name = "index_order",
            nullable = false, base=0)
    @JoinColumn(name="prop_sheet_def_id", nullable = false)
    List<PropDef> propDefs = new ArrayList<PropDef>();
    
    /**
     * Handle of a versioned group; not stored in the table, and setPropSheetGroup never leaves
     * both this and propSheetGroup set.
     */
    @Transient
    Handle propSheetGroupHandle;
    
    /**
     * Group entity reference, set only when the group is unversioned.
     */
    @ManyToOne
    @JoinColumn(name = "prop_sheet_group_id")
    private PropSheetGroup propSheetGroup;
    
    /**
     * Set only for a versioned template: a handle to its path with either its relative version or
     * -1, depending on setTemplate's flag.
     */
    @Column(name = "template_handle")
    String templateHandleString;
    
    /**
     * Template entity reference, set only when both this definition and the template are
     * unversioned.
     */
    @ManyToOne
    @JoinColumn(name = "template_prop_sheet_def_id")
    private PropSheetDef templatePropSheetDef;
    
    /**
     * Template id, set when this definition is versioned but the template is not; it has no
     * column.
     */
    @Transient
    UUID templatePropSheetDefId;
    
    /**
     * Links from unversioned sheets to an unversioned definition; the PropSheet side owns them
     * through its propSheetDef field.
     */
    @OneToMany(mappedBy = "propSheetDef", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    private Set<PropSheet> propSheets = new HashSet<PropSheet>();
    
    /**
     * Ids of unversioned sheets linked while this definition is versioned; kept only in memory.
     */
    @Transient
    Set<UUID> propSheetIds = new HashSet<UUID>();
    
    /**
     * Links to versioned sheets, each held as a PropSheetHandle row that points back to this
     * definition.
     */
    @OneToMany(mappedBy = "propSheetDef", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    Set<PropSheetHandle> propSheetHandles = new HashSet<PropSheetHandle>();

    // set once the write interceptor has been run since load
    @Transient
    private boolean changedSinceLoad = false;

    /**
     * Used when loading; changedSinceLoad stays false, so the first change runs the write
     * interceptor.
     */
    public PropSheetDef() {
    }
    
    /**
     * A new definition counts as already changed, so its first edits do not run the write
     * interceptor.
     */
    public PropSheetDef(String name) {
        changedSinceLoad = true;
        this.name = name;
    }
    
    public UUID getId() {
        return id;
    }
    
    /**
     * @return the property sheet def name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the property sheet def name
     * @param name - the new name
     */
    public void setName(String name) {
        // Access is checked before the field changes, so if the interceptor throws, the name is
        // left as it was.
        assertCanModifyIfDbPersistent();
        this.name = name;
        persistenceData.setDirty(true);
    }
    
    public String getDescription() {
        return description;
    }

    /**
     * Set the property sheet def description
     * @param description - the description of the property sheets in this PropSheetDef
     */
    public void setDescription(String description) {
        assertCanModifyIfDbPersistent();
        this.description = description;
        persistenceData.setDirty(true);
    }

    /**
     * @return The PropDef objects of this prop sheet def in their order, followed by
     * the template's PropDef objects whose names are not already present.
     */
    public List<PropDef> getPropDefList() {
        // Own PropDefs come first in stored order, and template ones are appended only for names
        // not seen yet, so a local PropDef hides a same-named template PropDef. For example, own
        // [a, b] and template [b, c] give [a, local b, c].
        ArrayList<PropDef> result = new ArrayList<PropDef>();
        Set<String> names = new HashSet<String>();
        
        for (PropDef propDef : propDefs) {
            result.add(propDef);
            names.add(propDef.getName());
        }
        
        PropSheetDef template = getTemplate();
        if (template != null) {
            // The template's merged list is used, so templates of templates are folded in too,
            // with the nearest definition winning a name.
            List<PropDef> templateList = template.getPropDefList();
            for (PropDef propDef : templateList) {
                if (!names.contains(propDef.getName())) {
                    result.add(propDef);
                }
            }
        }
        return result;
    }

    /**
     * @return The PropDef objects directly in this prop sheet def in their order
     * (not those of the template).
     */
    public List<PropDef> getDirectPropDefList() {
        // Returns a new list, so reordering it does not touch the persisted order.
        return new ArrayList<PropDef>(propDefs);
    }
    
    public void addPropDef(PropDef propDef) {
        // Names are compared with ObjectUtils.equals, so two null names also count as a duplicate.
        // The check runs before the access check, so a duplicate changes nothing.
        for (PropDef propDefCheck : propDefs) {
            if (ObjectUtils.equals(propDefCheck.getName(), propDef.getName())) {
                throw new TranslatableException(
                        "A PropDef named %s already exists in this PropSheetDef.", 
                        propDef.getName());
            }
        }
        
        assertCanModifyIfDbPersistent();
        
        propDefs.add(propDef);
        // The event is sent after the list has changed and before the dirty flag is set.
        sendCreatedPropEvent(propDef);
        persistenceData.setDirty(true);
    }
    
    public void removePropDef(PropDef propDef) {
        // Only the own list is searched, so a PropDef that comes from the template raises
        // TranslatableException here.
        if (propDefs.contains(propDef)) {
            assertCanModifyIfDbPersistent();
            propDefs.remove(propDef);
            sendDeletedPropEvent(propDef);
            persistenceData.setDirty(true);
        }
        else {
            throw new TranslatableException("This PropSheetDef named %s does not contain " +
                    "the given PropDef named %s.", getName(), propDef.getName());
        }
    }
    
    private void sendCreatedPropEvent(PropDef propDef) {
        // Events are optional: with no sender configured, the change still happens, just without
        // notice.
        PropertyConfiguration config = getPropertyConfiguration();
        EventSender eventSender = config.getEventSender();
        if (eventSender != null) {
            Event createdPropDefEvent = new PropDefCreatedEvent(propDef);
            eventSender.sendEvent(createdPropDefEvent);
        }
    }
    
    private void sendDeletedPropEvent(PropDef propDef) {
        // Same pattern as sendCreatedPropEvent, sent after the PropDef has already left the list.
        PropertyConfiguration config = getPropertyConfiguration();
        EventSender eventSender = config.getEventSender();
        if (eventSender != null) {
            Event deletedPropEvent = new PropDefDeletedEvent(propDef);
            eventSender.sendEvent(deletedPropEvent);
        }
    }
    
    public void movePropDef(PropDef propDef, int index) throws IllegalArgumentException {
        // Valid targets run from 0 to size-1 of the list before the move. Removing and then
        // inserting at that index leaves the entry exactly there; for example, [a, b, c] with a
        // moved to 2 gives [b, c, a].
        int maxIndex = propDefs.size() - 1;
        if (propDefs.contains(propDef)) {
            // The index is checked before the access check, so a bad index throws without running
            // the interceptor.
            if (index < 0 || index > maxIndex) {
                throw new IllegalArgumentException("Index '" + index + "' is invalid. The index should " +
                        "be a value between 0 and " + maxIndex + ".");
            }
            assertCanModifyIfDbPersistent();
            propDefs.remove(propDef);
            propDefs.add(index, propDef);
            persistenceData.setDirty(true);
        }
        else {
            throw new TranslatableException("This PropSheetDef named %s does not contain " +
                    "the given PropDef named %s.", getName(), propDef.getName());
        }
    }
    
    public PropDef createPropDef(PropDef.PropDefType type, String name) {
        // Only own PropDefs are checked, so a name that exists only in the template can be created
        // here; it then hides the template entry in getPropDefList.
        if (getDirectPropDef(name) != null) {
            throw new TranslatableException("Property definition with name '%s' already exists in group %s.", 
                    name, this);
        }
        else {
            // The type is set before addPropDef, so listeners of the created event see it already
            // set.
            PropDef result = new PropDef(this, name);
            result.setType(type);
            
            addPropDef(result);
            
            return result;
        }
    }
    
    /**
     * Get the prop definition with the given name from the list of PropDef objects
     * directly in this PropSheetDef.
     * @param name - The name of the PropDef object to return.
     * @return The matching PropDef object, or null.
     */
    public PropDef getDirectPropDef(String name) {
        return getPropDefFromList(name, getDirectPropDefList());
    }
    
    /**
     * Get the prop definition with the given name from the list of PropDef objects
     * returned by getPropDefList().
     * @param name - The name of the PropDef object to return.
     * @return The matching PropDef object, or null.
     */
    public PropDef getPropDef(String name) {
        return getPropDefFromList(name, getPropDefList());
    }
    
    private PropDef getPropDefFromList(String name, List<PropDef> list) {
        PropDef result = null;
        for (PropDef propDef : list) {
            // The first match in list order wins, so getPropDef returns a local PropDef ahead of a
            // same-named template one.
            if (propDef.getName().equals(name)) {
                result = propDef;
                break;
            }
        }
        return result;
    }
    
    /**
     * Merges all three link forms into one new set. Ids and handles are resolved through the sheet
     * factory, and any that resolve to null are left out.
     */
    public Set<PropSheet> getPropSheetList() {
        Set<PropSheet> result = null;
        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
        
        // collect into a new HashSet
        result = new HashSet<PropSheet>();
        
        // get prop sheets
        result.addAll(propSheets);
        
        for (UUID propSheetId : propSheetIds) {
            PropSheet propSheet = factory.getPropSheetForId(propSheetId);
            if (propSheet != null) {
                result.add(propSheet);
            }
        }
        
        for (PropSheetHandle propSheetHandle : propSheetHandles) {
            PropSheet propSheet = factory.getPropSheetForHandle(propSheetHandle.getHandle());
            if (propSheet != null) {
                result.add(propSheet);
            }
        }
        
        return result;
    }
    
    
    public void addPropSheet(PropSheet propSheet) {
        // The link form depends on both sides: a versioned sheet is kept as a handle, an
        // unversioned sheet under a versioned definition as an id, and otherwise as an entity.
        // Only the entity case runs the write check.
        if (propSheet.isVersioned()) {
            // The handle uses -1, the same version setTemplate uses when no specific version is
            // requested.
            Handle handle = new Handle(propSheet.getPersistenceData().getPath(), -1);
            propSheetHandles.add(new PropSheetHandle(this, handle));
        }
        else {
            if (isVersioned()) {
                propSheetIds.add(propSheet.getId());
            }
            else {
                assertCanModifyIfDbPersistent();
                propSheets.add(propSheet);
            }
        }
        
        // The back-reference is set only when it differs, which avoids a redundant call when the
        // sheet already points here.
        if (!ObjectUtils.equals(this, propSheet.getPropSheetDef())) {
            propSheet.setPropSheetDef(this);
        }
        
        persistenceData.setDirty(true);
    }
    
    public void removePropSheet(PropSheet propSheet) {
        if (propSheet.isVersioned()) {
            // Handles are matched against a fresh handle for the sheet's path at version -1.
            // Matches are collected first and removed afterwards, because removing from a HashSet
            // while iterating it throws ConcurrentModificationException.
            Handle handle = new Handle(propSheet.getPersistenceData().getPath(), -1);
            Set<PropSheetHandle> handlesToRemove = new HashSet<PropSheetHandle>();
            
            for (PropSheetHandle propSheetHandle : propSheetHandles) {
                if (propSheetHandle.getHandle().equals(handle)) {
                    handlesToRemove.add(propSheetHandle);
                }
            }
            
            propSheetHandles.removeAll(handlesToRemove);
        }
        else {
            if (isVersioned()) {
                propSheetIds.remove(propSheet.getId());
            }
            else {
                assertCanModifyIfDbPersistent();
                propSheets.remove(propSheet);
            }
        }
        
        // Cleared in every case, even when the sheet was not linked to this definition.
        propSheet.setPropSheetDef(null);
        persistenceData.setDirty(true);
    }
    
    public PropSheetGroup getPropSheetGroup() {
        PropSheetGroup result = null;
        
        // The entity reference is preferred; a handle is resolved through the group factory only
        // when no entity is set.
        if (propSheetGroup != null) {
            result = propSheetGroup;
        }
        else if (propSheetGroupHandle != null) {
            result = PropSheetGroupFactoryRegistry.getFactory()
                .getPropSheetGroupForHandle(propSheetGroupHandle);
        }
        
        return result;
    }
    
    public void setPropSheetGroup(PropSheetGroup propSheetGroup) {
        // Both forms are cleared first, so a null group unlinks fully and switching between a
        // versioned and an unversioned group leaves no old value.
        this.propSheetGroupHandle = null;
        this.propSheetGroup = null;
        if (propSheetGroup != null) {
            if (propSheetGroup.isVersioned()) {
                this.propSheetGroupHandle = new Handle(propSheetGroup.getPersistenceData().getPath(), -1);
            }
            else {
                assertCanModifyIfDbPersistent();
                this.propSheetGroup = propSheetGroup;
            }
        }
        persistenceData.setDirty(true);
    }
    
    public PropSheetDef getTemplate() {
        PropSheetDef result = null;
        
        // Priority is entity, then id, then handle string; setTemplate clears all three and sets
        // at most one.
        if (templatePropSheetDef != null) {
            result = templatePropSheetDef;
        }
        else if (templatePropSheetDefId != null) {
            result = PropSheetDefFactoryRegistry.getFactory()
                .getPropSheetDefForId(templatePropSheetDefId);
        }
        else if (templateHandleString != null) {
            Handle handle = new Handle(templateHandleString);
            result = PropSheetDefFactoryRegistry.getFactory()
                .getPropSheetDefForHandle(handle);
        }
        
        return result;
    }
    

    /**
     * Keeps a versioned template at version -1 rather than pinning its current relative version.
     */
    public void setTemplate(PropSheetDef templatePropSheetDef) {
        setTemplate(templatePropSheetDef, false);
    }
    
    public void setTemplate(PropSheetDef templatePropSheetDef, boolean useSpecificVersion) {
        assertCanModifyIfDbPersistent();
        
        // If a template was already set, each sheet found by the configured lookup is updated from
        // the new template before the stored link changes. With no lookup, the sheets are left as
        // they are.
        if (getTemplate() != null) {
            PropSheetLookup lookup = getPropertyConfiguration().getPropSheetLookup();
            if (lookup != null) {
                Set<PropSheet> propSheets = lookup.getPropSheetsForPropSheetDef(this);
                for (PropSheet ps : propSheets) {
                    ps.updateFromPropSheetDef(templatePropSheetDef);
                }
            }
        }
        
        templateHandleString = null;
        templatePropSheetDefId = null;
        this.templatePropSheetDef = null;
        if (templatePropSheetDef != null) {
            if (templatePropSheetDef.isVersioned()) {
                int version = -1;
                if (useSpecificVersion) {
                    version = templatePropSheetDef.getPersistenceData().getRelativeVersion();
                }
                Handle templatePropSheetDefHandle = new Handle(templatePropSheetDef
                    .getPersistenceData().getPath(), version);
                templateHandleString = templatePropSheetDefHandle.toString();
            }
            else {
                // An unversioned template is kept by id when this definition is versioned, and as
                // an entity only when both are unversioned.
                if (isVersioned()) {
                    templatePropSheetDefId = templatePropSheetDef.getId();
                }
                else {
                    this.templatePropSheetDef = templatePropSheetDef;
                }
            }
        }
        persistenceData.setDirty(true);
    }
    
    public boolean isVersioned() {
        // Versioned exactly when the persistence data has a path; a null path means the definition
        // lives in the database.
        return persistenceData.getPath() != null;
    }
    
    /**
     * @see Persistent#getPersistenceData()
     */
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }
    
    private PropertyConfiguration getPropertyConfiguration() {
        // Read from the global instance on each call, so the event sender and lookup follow the
        // current configuration.
        return PropertyConfiguration.getInstance();
    }
    
    /**
     * For a PropSheetDef that is not versioned, run the write interceptor once
     * before its first change since it was loaded.
     */
    public void assertCanModifyIfDbPersistent() {
        // Runs at most once between loads, and versioned definitions skip it. If interceptWrite
        // throws, the flag stays false, so the next change checks again.
        if (!isVersioned() && !changedSinceLoad) {
            InterceptorRegistryLookup.getInterceptorRegistry().interceptWrite(this);
            changedSinceLoad = true;
        }
    }
}
