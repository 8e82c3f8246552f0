package com.torrotix.air.property.prop_def.scripted;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * The script side of a PropDef of a scripted type; it owns the one-to-one link to its PropDef.
 */
@Entity
@Table(name = "ps_scripted_prop_info")
public class ScriptedPropInfo extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;

    /**
     * Assigned in every constructor, so each new object, copies included, gets a fresh id.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    protected UUID id = IDGenerator.createID();

    /**
     * The prop_def_id join column sits in this entity's table, so this side holds the link to the
     * PropDef.
     */
    @OneToOne
    @JoinColumn(name = "prop_def_id")
    protected PropDef propDef;

    // **********************************************************************
    // * We need a no arg constructor for Hibernate
    // **********************************************************************
    protected ScriptedPropInfo() {
    }

    public ScriptedPropInfo(PropDef propDef) {
        this.propDef = propDef;
    }

    /**
     * Copy constructor: the copy belongs to the given PropDef.
     */
    public ScriptedPropInfo(PropDef propDef, ScriptedPropInfo copy) {
        // The new object takes only the given PropDef. Its id comes from the field initialiser, so
        // it never shares a row with copy.
        this(propDef);
    }

    @Override
    public UUID getId() {
        return id;
    }
}
