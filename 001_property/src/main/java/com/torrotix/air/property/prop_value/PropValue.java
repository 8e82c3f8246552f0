package com.torrotix.air.property.prop_value;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A named value of a property sheet. A secure value is stored encrypted and read back as plain
 * text.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "propSheetsCache")
@Entity
@Table(name = "ps_prop_value")
public class PropValue extends AbstractEntity<UUID> implements Comparable<PropValue> {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id = IDGenerator.createID();

    @ManyToOne
    @JoinColumn(name = "prop_sheet_id")
    private PropSheet propSheet;

    @Column(name = "name")
    @Length(max = 256)
    String name;

    /**
     * The value as stored: encrypted when secure. Long text, as a PropDef's long default.
     */
    @Lob
    @Column(name = "prop_value")
    String value;

    @Column(name = "label")
    @Length(max = 4000)
    String label;

    @Column(name = "secure")
    @Type(type = "yes_no")
    Boolean secure = false;

    // **********************************************************************
    // * We need a no arg constructor for Hibernate
    // **********************************************************************
    public PropValue() {
    }

    public PropValue(String name, String value) {
        this(name, value, false);
    }

    /**
     * secure is assigned before setValue, so an initial value given as secure is stored encrypted.
     */
    public PropValue(String name, String value, boolean secure) {
        this.name = name;
        this.secure = secure;
        setValue(value);
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the plain text value, decrypted when it is stored encrypted.
     */
    public String getValue() {
        // Decryption depends on the content, not the flag. Any stored text that CryptStringUtil
        // recognises as encrypted is decrypted, even when secure is off.
        String result = value;
        try {
            if (CryptStringUtil.isEncrypted(result)) {
                result = CryptStringUtil.decrypt(result);
            }
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("Error decrypting value", e);
        }

        return result;
    }

    /**
     * @return the value as stored, encrypted when secure.
     */
    public String getRawValue() {
        return value;
    }

    /**
     * @return the mask for a non-empty secure value, otherwise the plain value.
     */
    public String getSafeValue() {
        // A null or empty secure value is returned as it is rather than masked, so an unset value
        // stays distinguishable.
        String result = getValue();
        if (isSecure() && !StringUtil.isEmpty(result)) {
            result = PropDef.SECURE_MASK_VALUE;
        }

        return result;
    }

    /**
     * A secure value is stored encrypted unless it already is, so raw values can be passed back
     * in. Like the other setters, it marks the sheet dirty.
     */
    public void setValue(String value) {
        this.value = isSecure() ? encrypt(value) : value;
        setSheetDirty();
    }

    /**
     * A null flag, as from the no-arg path before assignment, counts as not secure.
     */
    public boolean isSecure() {
        return Boolean.TRUE.equals(secure);
    }

    /**
     * Turning secure on stores the current value encrypted; turning it off stores it as plain
     * text.
     */
    public void setSecure(boolean secure) {
        // The plain value is read while the old setting still holds, and setValue then stores it
        // under the new one. Passing the current setting does nothing and marks no sheet dirty.
        if (secure != isSecure()) {
            String plainValue = getValue();
            this.secure = secure;
            setValue(plainValue);
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        setSheetDirty();
    }

    public PropSheet getPropSheet() {
        return propSheet;
    }

    public void setPropSheet(PropSheet propSheet) {
        // Attaching a sheet does not mark it dirty; only the value and label setters do.
        this.propSheet = propSheet;
    }

    /**
     * @return true while the value equals the default of the PropDef of the same name in the
     * sheet's PropSheetDef.
     */
    public boolean isUsingDefault() {
        boolean result = false;
        // With no sheet, no sheet definition, or no PropDef of this name, the value counts as not
        // defaulted.
        PropSheetDef propSheetDef = propSheet == null ? null : propSheet.getPropSheetDef();
        if (propSheetDef != null) {
            PropDef propDef = propSheetDef.getPropDef(name);
            // Compares the decrypted value, and StringUtils.equals treats two nulls as equal.
            result = propDef != null && StringUtils.equals(getValue(), propDef.getDefaultValue());
        }

        return result;
    }

    /**
     * Orders values by name.
     */
    public int compareTo(PropValue other) {
        // Case-sensitive String order. A null name on either side throws NullPointerException.
        return name.compareTo(other.getName());
    }

    private void setSheetDirty() {
        // A value not yet attached to a sheet marks nothing, which lets the constructors call
        // setValue.
        if (propSheet != null) {
            propSheet.getPersistenceData().setDirty(true);
        }
    }

    private static String encrypt(String value) {
        String result = value;
        try {
            // null is stored as null, and text that is already encrypted is not encrypted a second
            // time.
            if (value != null && !CryptStringUtil.isEncrypted(value)) {
                result = CryptStringUtil.encrypt(value);
            }
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("Error encrypting value", e);
        }

        return result;
    }
}
