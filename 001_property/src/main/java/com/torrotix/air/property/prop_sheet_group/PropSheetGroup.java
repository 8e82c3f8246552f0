/*
 * Each add picks where to record the member by checking the member's isVersioned first and this
 * group's second, points the member back at this group, and marks the group's PersistenceData
 * dirty. Sheets and definitions use parallel fields and the same three-way choice.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * A group of property sheets and definitions. Stored either in the database or, when it has a
 * path, in the versioned store. Members are recorded the way PropSheetDef records its sheets:
 * versioned members by handle, database members by id in a versioned group, and by reference
 * otherwise.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "propSheetsCache")
@Entity
@Table(name = "ps_prop_sheet_group")
public class PropSheetGroup
extends AbstractEntity<UUID>
implements Persistent {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so Hibernate never stores it; its path decides isVersioned.
     */
    @Transient
    private PersistenceData persistenceData = new PersistenceData(this, true);

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id = IDGenerator.createID();

    /**
     * Mapped by the sheet's propSheetGroup field, so the sheet side owns the join column and this
     * set is not written from here.
     */
    @OneToMany(mappedBy = "propSheetGroup")
    private Set<PropSheet> propSheets = new HashSet<PropSheet>();

    /**
     * Transient: ids recorded here are not saved to this entity's database tables.
     */
    @Transient
    Set<UUID> propSheetIds = new HashSet<UUID>();

    /**
     * Handle strings go to their own table keyed by prop_sheet_group_id, and the Set drops a
     * handle added twice.
     */
    @ElementCollection
    @CollectionTable(name = "ps_prop_sheet_group_sheet_handle",
            joinColumns = @JoinColumn(name = "prop_sheet_group_id"))
    @Column(name = "handle")
    Set<String> propSheetHandleStrings = new HashSet<String>();

    @OneToMany(mappedBy = "propSheetGroup")
    private Set<PropSheetDef> propSheetDefs = new HashSet<PropSheetDef>();

    @Transient
    Set<UUID> propSheetDefIds = new HashSet<UUID>();

    @ElementCollection
    @CollectionTable(name = "ps_prop_sheet_group_def_handle",
            joinColumns = @JoinColumn(name = "prop_sheet_group_id"))
    @Column(name = "handle")
    Set<String> propSheetDefHandleStrings = new HashSet<String>();

    @Override
    public UUID getId() {
        return id;
    }

    /**
     * Records the sheet in this group and sets the sheet's group.
     */
    public void addPropSheet(PropSheet propSheet) {
        // The member's own form is checked first, so a versioned sheet is always recorded by
        // handle, even in a database group.
        if (propSheet.isVersioned()) {
            // Version -1 is the same form restoreLatestWithPaths builds, so a sheet at path p is
            // stored as the text of Handle(p, -1).
            propSheetHandleStrings.add(new Handle(propSheet.getPersistenceData().getPath(), -1).toString());
        }
        else if (isVersioned()) {
            propSheetIds.add(propSheet.getId());
        }
        else {
            propSheets.add(propSheet);
        }

        // ObjectUtils.equals accepts nulls, so a sheet with no group gets this one, and the setter
        // is skipped when the sheet already points here.
        if (!ObjectUtils.equals(this, propSheet.getPropSheetGroup())) {
            propSheet.setPropSheetGroup(this);
        }

        // Set on every call, even when the member was already recorded.
        persistenceData.setDirty(true);
    }

    /**
     * Records the definition in this group and sets the definition's group.
     */
    public void addPropSheetDef(PropSheetDef propSheetDef) {
        // Same choice as addPropSheet, applied to definitions and their own fields.
        if (propSheetDef.isVersioned()) {
            propSheetDefHandleStrings.add(new Handle(propSheetDef.getPersistenceData().getPath(), -1).toString());
        }
        else if (isVersioned()) {
            propSheetDefIds.add(propSheetDef.getId());
        }
        else {
            propSheetDefs.add(propSheetDef);
        }

        if (!ObjectUtils.equals(this, propSheetDef.getPropSheetGroup())) {
            propSheetDef.setPropSheetGroup(this);
        }

        persistenceData.setDirty(true);
    }

    public boolean isVersioned() {
        return persistenceData.getPath() != null;
    }

    /**
     * @see Persistent#getPersistenceData()
     */
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }
}
