/*
 * Maps one row of ps_prop_def_allowed_value: a value and a label tied to a PropDef, with an id
 * fixed when the object is built and a no-arg constructor kept for Hibernate.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * One value of a PropDef's fixed list, with its label. The PropDef's allowedValues list owns the
 * link and its order.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "propSheetsCache")
@Entity
@Table(name = "ps_prop_def_allowed_value")
public class PropDefAllowedValue extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;

    /**
     * Assigned when the object is built, so the id exists before the row is saved.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    protected UUID id = IDGenerator.createID();

    /**
     * Read-only on this side: the prop_def_id column is written through the PropDef's own mapping,
     * never from here.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "prop_def_id", insertable = false, updatable = false, nullable = false)
    protected PropDef propDef;

    /**
     * Both strings are checked by the validator against a 4000-character limit.
     */
    @Column(name = "allowed_value")
    @Length(max = 4000)
    protected String value;

    @Column(name = "label")
    @Length(max = 4000)
    protected String label;

    // **********************************************************************
    // * We need a no arg constructor for Hibernate
    // **********************************************************************
    protected PropDefAllowedValue() {
    }

    /**
     * Does not add itself to the PropDef's list; callers such as PropDefVCHelper.toObject do that
     * after building it.
     */
    public PropDefAllowedValue(PropDef propDef, String value, String label) {
        this.propDef = propDef;
        this.value = value;
        this.label = label;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
