/*
 * Stores as a database row the handle string of a versioned sheet, together with the PropSheetDef
 * it belongs to; the Handle is turned into text on construction and parsed back on each read.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.vc.Handle;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * The handle of a versioned PropSheet built from a PropSheetDef.
 */
@Entity
@Table(name = "ps_prop_sheet_handle")
public class PropSheetHandle extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id = IDGenerator.createID();

    @ManyToOne
    @JoinColumn(name = "prop_sheet_def_id")
    private PropSheetDef propSheetDef;

    /**
     * Kept as the text of Handle.toString, so the column holds a plain string.
     */
    @Column(name = "handle")
    String handleString;

    // **********************************************************************
    // * We need a no arg constructor for Hibernate
    // **********************************************************************
    protected PropSheetHandle() {
    }

    public PropSheetHandle(PropSheetDef propSheetDef, Handle handle) {
        this.propSheetDef = propSheetDef;
        this.handleString = handle.toString();
    }

    @Override
    public UUID getId() {
        return id;
    }

    /**
     * Builds a new Handle from the stored text on every call, so changing the returned object does
     * not change this row.
     */
    public Handle getHandle() {
        return new Handle(handleString);
    }
}
