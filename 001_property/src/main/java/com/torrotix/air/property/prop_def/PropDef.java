/*
 * JPA/Hibernate entity for one property definition inside a property sheet definition. It holds
 * the name, label, a type stored as a string, a validation pattern, allowed values, the HTTP or
 * scripted helper info, and a default value. The default value is encrypted for SECURE types and
 * split between a 4000-character column and a LOB column. Most setters mark the owning sheet
 * definition dirty. Type and default-value changes all pass through setTypeNameAndDefaultValue,
 * which validates against the pattern, encrypts, stores and fires PropDefDefaultValueEvent. A
 * definition built with the name constructor may change its type once; one loaded through the
 * no-arg constructor keeps typeHasBeenSet true, so its type cannot change.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.scripted.ScriptedPropInfo;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Rows live in the read-write second-level cache region "propSheetsCache". The unique constraint
 * lets a name appear at most once per sheet definition.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "propSheetsCache")
@Entity
@Table(name = "ps_prop_def", uniqueConstraints = { @UniqueConstraint(columnNames = {
        "prop_sheet_def_id", "name" }) })
public class PropDef extends AbstractEntity<UUID> implements Comparable<PropDef> {
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(PropDef.class);
   
    // getSafeDefaultValue returns this in place of a non-empty secure default. When the same
    // string comes back into setTypeNameAndDefaultValue for a SECURE definition, it is skipped
    // rather than encrypted, so the stored secret survives a round trip through a form.
    public static final String SECURE_MASK_VALUE = "****"; 
    
    // Persisted only as its name string in typeName; the transient field type caches the parsed
    // constant.
    public enum PropDefType {
        TEXT,
        TEXTAREA,
        VALIDATION_TEXT,
        PASSWORD,
        CHECKBOX,
        SELECT,
        MULTI_SELECT,
        SECURE,
        PROP_SHEET_REF,
        CUSTOM,
        HTTP_SELECT,
        HTTP_MULTI_SELECT,
        HTTP_CHECKED_MULTI_SELECT,
        SCRIPTED_SELECT,
        SCRIPTED_MULTI_SELECT,
        SCRIPTED_CHECKED_MULTI_SELECT,
        CHECKED_MULTI_SELECT,
        BUTTON,
        PARAGRAPH,
        DATETIME;
       
        /**
         * Falls back to CUSTOM for any name that matches no constant, so a stored name such as
         * "MY_TYPE" reads as CUSTOM while typeName keeps the original string.
         */
        static PropDefType internalValueOf(String typeName) {
            try {
                return PropDefType.valueOf(typeName);
            }
            catch (IllegalArgumentException e) {
                return CUSTOM;
            }
        }
        
        /**
         * isValidValue uses this to split a value on commas and check each part against the
         * pattern separately.
         */
        public boolean isMultiValued() {
            return MULTI_SELECT.equals(this) 
                   || HTTP_MULTI_SELECT.equals(this) 
                   || SCRIPTED_MULTI_SELECT.equals(this)
                   || HTTP_CHECKED_MULTI_SELECT.equals(this)
                   || SCRIPTED_CHECKED_MULTI_SELECT.equals(this);
        }
        
        public boolean hasAllowedValues() {
            return MULTI_SELECT.equals(this) || SELECT.equals(this);
        }
        
        /**
         * addAllowedValue refuses these types, and getHttpPropInfo creates HttpPropInfo lazily
         * only for them.
         */
        public boolean isHttpBased() {
            return HTTP_MULTI_SELECT.equals(this) 
                    || HTTP_SELECT.equals(this)
                    || HTTP_CHECKED_MULTI_SELECT.equals(this);
        }
        
        /**
         * BUTTON counts as scripted here, so it also gets a lazily created ScriptedPropInfo and
         * refuses allowed values.
         */
        public boolean isScriptedBased() {
            return SCRIPTED_CHECKED_MULTI_SELECT.equals(this)
                    || SCRIPTED_SELECT.equals(this) 
                    || SCRIPTED_MULTI_SELECT.equals(this)
                    || BUTTON.equals(this);
        }
    }
    
    // Orders by name, ignoring case; a null first name sorts before anything, and if both names
    // are null the result is still -1.
    public static class PropDefNameComparator implements Comparator<PropDef> {
        public int compare(PropDef property1, PropDef property2) {
            String name1 = property1.getName();
            String name2 = property2.getName();
            int result = 0;
            if (name1 == null) {
                result = -1;
            } else if (name2 == null) {
                result = 1;
            } else {
                result = name1.compareToIgnoreCase(name2);
            }
            
            return result;
        }
    }
   
    // **********************************************************************
    // * Persistent Fields
    // **********************************************************************
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    protected UUID id = IDGenerator.createID();
    
    // Insertable and updatable are false, so this field only reads prop_sheet_def_id and never
    // writes the column.
    @NotNull
    @ManyToOne(optional = false)
    @JoinColumn(name="prop_sheet_def_id", insertable=false, updatable=false, nullable=false)
    protected PropSheetDef propSheetDef;

    @NotNull
    @Column(name = "name")
    @Length(min=1,max=256)
    protected String name = null;

    @Column(name = "description")
    @Length(max=4000)
    protected String description = null;
    
    @Column(name = "placeholder")
    @Length(max=4000)
    protected String placeholder = null;
    
    // May hold a name outside PropDefType; getType then reports CUSTOM.
    @Column(name = "property_type")
    /*
     * Keep the type as a String field for persistence. 
     */
    protected String typeName = PropDefType.TEXT.toString();
    
    /*
     * Statically set the value of the type field based on the typeName String field. 
     * If the type is a custom PropDef Type, then this field SHOULD NOT be set directly. 
     * Otherwise, the setType method may throw an Exception.  
     */
    protected transient PropDefType type;
    
    @Column(name = "label")
    @Length(max=256)
    protected String label = null;
    
    // Holds values of up to 4000 characters; for SECURE definitions this is the encrypted text, so
    // the limit applies to the encrypted length.
    @Column(name = "default_value")
    @Length(max=4000)
    protected String defaultValue = null;
    
    @Column(name = "default_label")
    @Length(max=4000)
    protected String defaultLabel = null;
    
    @Column(name = "pattern")
    @Length(max=256)
    protected String pattern = null;
    
    // setValueProperty keeps at most one of defaultValue and longDefaultValue non-null.
    @Lob
    @Column(name = "long_default_value")
    /**
     * If the value of a property exceeds 4000 characters, then it should be stored in this field. 
     */
    String longDefaultValue;
    
    /**
     * If the default label exceeds 4000 characters, then it is stored in this field.
     */
    @Lob
    @Column(name = "long_default_label")
    String longDefaultLabel;
    
    // Stored as Y/N through Hibernate's yes_no type.
    @NotNull
    @Column(name = "required")
    @Type(type="yes_no")
    protected Boolean required = false;
    
    @NotNull
    @Column(name = "hidden")
    @Type(type="yes_no")
    protected Boolean hidden = false;
    
    // List position is persisted in index_order starting at 0; with orphanRemoval, dropping an
    // element from the list deletes its row on flush.
    @OneToMany(fetch = FetchType.EAGER, orphanRemoval=true)
    @org.hibernate.annotations.Cascade({org.hibernate.annotations.CascadeType.ALL})
    @IndexColumn(name = "index_order", nullable = false, base = 0)
    @JoinColumn(name="prop_def_id", nullable = false)
    protected List<PropDefAllowedValue> allowedValues = new ArrayList<PropDefAllowedValue>();
    
    // Only the id is stored; getAllowedPropSheetDef resolves it through
    // PropSheetDefFactoryRegistry on every call.
    @Column(name = "allowed_prop_sheet_def_id")
    @Type(type="uuid-char")
    protected UUID allowedPropSheetDefReference;
    
    // The foreign key is owned by the propDef side of HttpPropInfo (mappedBy), and saves cascade
    // from here.
    @OneToOne(mappedBy="propDef",fetch = FetchType.EAGER)
    @org.hibernate.annotations.Cascade({org.hibernate.annotations.CascadeType.ALL})
    protected HttpPropInfo httpPropInfo;
    
    @OneToOne(mappedBy="propDef",fetch = FetchType.EAGER)
    @org.hibernate.annotations.Cascade({org.hibernate.annotations.CascadeType.ALL})
    protected ScriptedPropInfo scriptedPropInfo;
    
    /**
     * typeHasBeenSet is used for firing the PropDefDefaultValueEvent. 
     * It should not be used for anything else. 
     */
    transient boolean typeHasBeenSet = true;
    
    // **********************************************************************
    // * We need a no arg constructor for Hibernate
    // **********************************************************************
    protected PropDef() {
    }
    
    // **********************************************************************
    // * PropDef Package APIs
    // **********************************************************************
    public PropDef(PropSheetDef propSheetDef, String name) {
        super();

        /*
         * Take the default value from the template (if any)
         */
        if (propSheetDef == null) {
            throw new IllegalArgumentException("Property definition requires a property sheet definition");
        }
        
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Property definition requires a name");
        }
        
        this.propSheetDef = propSheetDef;
        // The default value is copied from the template's definition with the same name, through
        // its decrypting getter, with no encryption but with the length split.
        if (propSheetDef.getTemplate() != null && propSheetDef.getTemplate().getPropDef(name) != null) {
            // getDefaultValue decrypts and turns null into "", so setValueProperty never receives
            // null here. No event fires and nothing is marked dirty, because name and type are not
            // yet settled.
            setValueProperty(propSheetDef.getTemplate().getPropDef(name).getDefaultValue());
        }
        this.name = name;
        
        // Clearing the flag allows exactly one type change. It also makes the first
        // setTypeNameAndDefaultValue call send the default-value event even if nothing changes.
        typeHasBeenSet = false;
    }
    
    /**
     * Copy Constructor, does not clone related entities.
     * e.g. will copy allowedValues but not the collection of allowedValues
     * 
     * e.g. will copy the info from the httpPropInfo but not the httpPropInfo object
     */
    public PropDef(PropSheetDef propSheetDef, PropDef copy) {
        super();
        
        if (propSheetDef == null) {
            throw new IllegalArgumentException("Property definition requires a property sheet definition");
        }
        
        if (copy == null) {
            throw new IllegalArgumentException("Copying a property definition requires a property definition");
        }
        
        this.propSheetDef = propSheetDef;
        // Raw field copies. Encrypted defaults stay encrypted.
        this.defaultValue = copy.defaultValue;
        this.defaultLabel = copy.defaultLabel;
        this.longDefaultValue = copy.longDefaultValue;
        this.longDefaultLabel = copy.longDefaultLabel;
        this.description = copy.description;
        this.placeholder = copy.placeholder;
        this.allowedPropSheetDefReference = copy.allowedPropSheetDefReference;
        this.hidden = copy.hidden;
        this.label = copy.label;
        this.pattern = copy.pattern;
        this.name = copy.name;
        this.required = copy.required;
        this.typeName = copy.typeName;
        // The type is copied before the allowed values so that addAllowedValue checks the copied
        // type, not the TEXT default.
        this.type = copy.type;
        
        if (copy.allowedValues != null) {
            this.allowedValues = new ArrayList<PropDefAllowedValue>();
            for (PropDefAllowedValue allowedValue : copy.allowedValues) {
                addAllowedValue(allowedValue.getValue(), allowedValue.getLabel());
            }
        }
        
        // copy.getHttpPropInfo() itself creates an info on the source when the source type is HTTP
        // based and has none, so the copy always gets one for such types.
        this.httpPropInfo = copy.getHttpPropInfo() != null ? new HttpPropInfo(this, copy.getHttpPropInfo()) : null;
        this.scriptedPropInfo = copy.getScriptedPropInfo() != null ? new ScriptedPropInfo(this, copy.getScriptedPropInfo()) : null;
    }
    
    // **********************************************************************
    // * Public Instance Methods
    // **********************************************************************
    @Override
    public UUID getId() {
        return id;
    }
    
    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }
    
    public String getName() {
        return name;
    }

    // The name is write-once: after it becomes non-null every call throws. Both public
    // constructors set it, so this only applies to instances built otherwise.
    public void setName(String name) {
        if (this.name != null) {
            throw new UnsupportedOperationException("Cannot change the name of a persisted property definition.");
        }
        else {
            this.name = name;
            propSheetDef.getPersistenceData().setDirty(true);
        }
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        propSheetDef.getPersistenceData().setDirty(true);
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        propSheetDef.getPersistenceData().setDirty(true);
    }
    
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        propSheetDef.getPersistenceData().setDirty(true);
    }

    public String getPattern() {
        return pattern;
    }
    
    public boolean isValidValue(String value) {
        return isValidValue(value, this.pattern);
    }
    
    // A blank pattern or value always passes, and String.matches requires the whole string to
    // match. Example with pattern "[a-z]+" on a multi-valued type: "ab,cd" passes, "ab,C" fails,
    // and "ab," passes because split drops the trailing empty piece.
    private boolean isValidValue(String value, String pattern) {
        boolean result = true;
        if (!StringUtil.isEmpty(pattern) && !StringUtil.isEmpty(value)) {
            if (getType().isMultiValued()) {
                String[] vals = value.split(",");
                for (String val : vals) {
                    if (!val.matches(pattern)) {
                        result = false;
                        break;
                    }
                }
            } else {
                result = value.matches(pattern);
            }
        }
        
        return result;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
        propSheetDef.getPersistenceData().setDirty(true);
    }

    // Prefers the long column when it is non-empty, returns "" instead of null, and decrypts only
    // text that CryptStringUtil recognises as encrypted. A decryption failure surfaces as an
    // unchecked RuntimeException.
    public String getDefaultValue() {
        String result = StringUtil.isEmpty(longDefaultValue) ? this.defaultValue : longDefaultValue;
        if (result == null) {
            result = "";
        }
        else {
            try {
                if (CryptStringUtil.isEncrypted(result)) {
                    result = CryptStringUtil.decrypt(result);
                }
            }
            catch (GeneralSecurityException e) {
                throw new RuntimeException("Error decrypting value", e);
            }
        }
        
        return result;
    }
    
    /**
     * Return the default value with no conversion or having to deal with the long default value.
     */
    public String getRawDefaultValue() {
        String result = this.defaultValue;
        if (StringUtils.isEmpty(result)) {
            result = this.longDefaultValue;
        }
        
        return result;
    }
    
    public String getSafeDefaultValue() {
        String result = getDefaultValue();
        // An empty secure default stays "" rather than being masked, so callers can still tell
        // "unset" from "set".
        if (isSecure() && !StringUtils.isEmpty(result)) {
            result = SECURE_MASK_VALUE;
        }
        
        return result;
    }
    
    public void setDefaultValue(String value) {
        // Passing the current typeName means no type change is attempted, only the value path with
        // its validation, encryption and event.
        setTypeNameAndDefaultValue(typeName, value);
    }
    
    /**
     * This will set a value for the PropDef, checking for the length of value. If value is longer than db constraints
     * then value is stored in the longDefaultValue field.
     * @param newValue
     */
    private void setValueProperty(String newValue) {
        // The cut is at 4000 characters: a 4000-character value stays in defaultValue, and a
        // 4001-character one moves to the LOB. For SECURE definitions the length measured is that
        // of the encrypted text.
        if (newValue.length() > 4000) {
            this.longDefaultValue = newValue;
            this.defaultValue = null;
        }
        else {
            this.longDefaultValue = null;
            this.defaultValue = newValue;
        }
    }

    // Unlike getDefaultValue, this returns null when neither label column is set.
    public String getDefaultLabel() {
        return StringUtil.isEmpty(longDefaultLabel) ? this.defaultLabel : longDefaultLabel;
    }

    // Uses the same 4000-character split as setValueProperty, but null clears both columns instead
    // of being turned into "".
    public void setDefaultLabel(String defaultLabel) {
        if (defaultLabel == null) {
            this.defaultLabel = null;
            this.longDefaultLabel = null;
        }
        else if (defaultLabel.length() > 4000) {
            this.longDefaultLabel = defaultLabel;
            this.defaultLabel = null;
        }
        else {
            this.defaultLabel = defaultLabel;
            this.longDefaultLabel = null;
        }
    }

    /**
     * Sends the PropDefDefaultValueEvent
     * @param oldValue
     * @param newValue
     */
    private void sendDefaultValueEvent(String oldValue, String newValue) {
        PropertyConfiguration config = PropertyConfiguration.getInstance();
        EventSender eventSender = config.getEventSender();
        //Only send the event when an event sender is configured
        if (eventSender != null) {
            // Both values are plain text: the old one comes from the decrypting getter and the new
            // one is the caller's value before encryption.
            PropDefDefaultValueEvent defaultValueEvent = new PropDefDefaultValueEvent(this, oldValue, newValue);
            eventSender.sendEvent(defaultValueEvent);
        }
    }
    
    public List<PropDefAllowedValue> getAllowedValues() {
        // A fresh list is returned, so adding to or removing from it leaves the mapped collection
        // alone; the elements are the same PropDefAllowedValue objects.
        final List<PropDefAllowedValue> result = new ArrayList<PropDefAllowedValue>();
        for (PropDefAllowedValue value : allowedValues) {
            result.add(value);
        }
        
        return result;
    }

    public List<String> getAllowedValueStrings() {
        final List<String> result = new ArrayList<String>();
        for (PropDefAllowedValue value : allowedValues) {
            result.add(value.getValue());
        }
        
        return result;
    }
    
    // Blank labels are skipped, so this list can be shorter than getAllowedValueStrings and
    // positions need not line up.
    public List<String> getAllowedValueLabels() {
        final List<String> result = new ArrayList<String>();
        for (PropDefAllowedValue value : getAllowedValues()) {
            if (StringUtils.isNotBlank(value.getLabel())) {
                result.add(value.getLabel());
            }
        }
        
        return result;
    }
    
    // There is no duplicate check, and the sheet definition is not marked dirty here.
    public void addAllowedValue(final String value, String label) {
        if (getType().isHttpBased()) {
            throw new TranslatableException("Cannot set allowed values on HTTP properties.");
        }
        
        if (getType().isScriptedBased()) {
            throw new TranslatableException("Cannot set allowed values on Scripted properties.");
        }
        
        this.allowedValues.add(new PropDefAllowedValue(this, value, label));
    }
    
    // List.remove drops the first element equal to the argument, and orphanRemoval deletes its
    // row. The sheet is marked dirty even when nothing was removed.
    public boolean removeAllowedValue(final PropDefAllowedValue allowedValue) {
        this.propSheetDef.getPersistenceData().setDirty(true);
        return this.allowedValues.remove(allowedValue);
    }
    
    public void removeAllAllowedValues() {
        this.allowedValues.clear();
        this.propSheetDef.getPersistenceData().setDirty(true);
    }
    
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
        propSheetDef.getPersistenceData().setDirty(true);
    }
    
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        propSheetDef.getPersistenceData().setDirty(true);
    }

    // type is transient, so after a load it is null until the first call parses typeName and
    // caches it.
    public PropDefType getType() {
        if (this.type == null) {
            this.type = PropDefType.internalValueOf(this.typeName);
        }
        
        return this.type;
    }
    
    public String getTypeName() {
        return this.typeName;
    }

    private void setTypeNameAndDefaultValue(String typeName, String defaultValue) {
        boolean hasChange = false;
        boolean setDefault = false;
        // Captured before anything changes, in decrypted form. It serves both as the comparison
        // base and as the old value in the event.
        String currentDefault = this.getDefaultValue();
        if (StringUtils.isBlank(typeName)) {
            throw new IllegalArgumentException("Type is required.");
        }
        
        // Treating null as "" makes clearing an already-empty default a no-op, since
        // getDefaultValue also reports "" for null.
        if (defaultValue == null) {
            defaultValue = "";
        }
        
        // Once the type is locked (loaded entities, or after the first setType or setTypeName), a
        // different name throws. An equal name passes through silently.
        if (!this.typeName.equals(typeName)) {
            if (this.typeHasBeenSet) {
                throw new UnsupportedOperationException("Cannot change the type of a prop def once it has been set. Instead delete the property and recreate it. Changed type of property " + name + " from " + this.typeName + " to " + typeName);
            }
            else {
                propSheetDef.assertCanModifyIfDbPersistent();
                this.typeName = typeName;
                this.type = PropDefType.internalValueOf(typeName);
                // Forces the value branch even when the default is unchanged, so the existing
                // value is revalidated and, if the new type is SECURE, encrypted.
                setDefault = true;
                hasChange = true;
                this.typeHasBeenSet = true;
            }
        }
        
        if (!StringUtils.equals(defaultValue, currentDefault) || setDefault) {
            // The pattern check runs against the type as it now stands, so a type switched to a
            // multi-valued one here already splits on commas.
            if (!isValidValue(defaultValue)) {
                throw new TranslatableException("Value for property definition named '%s' is not valid. Check that it matches any pattern defined by the property definition!", name);
            }
            
            if (isSecure()) {
                /*
                 * We need to check to see if the value passed is the mask value. If it is do not encrypt it.
                 */
                if (!SECURE_MASK_VALUE.equals(defaultValue)) {
                    propSheetDef.assertCanModifyIfDbPersistent();
                    try {
                        String newValue = CryptStringUtil.encrypt(defaultValue);
                        setValueProperty(newValue);
                        sendDefaultValueEvent(currentDefault, defaultValue);
                        hasChange = true;
                    }
                    catch (Exception e) {
                        throw new RuntimeException("Error encrypting value", e);
                    }
                } 
            }
            else {
                propSheetDef.assertCanModifyIfDbPersistent();
                setValueProperty(defaultValue);
                sendDefaultValueEvent(currentDefault, defaultValue);
                hasChange = true;
            }
        }
    
        // Covers the first call after the name constructor when nothing differs, e.g.
        // setDefaultValue("") on a new definition with an empty default. The event is still sent
        // once, and the flag is locked.
        if (!hasChange && !typeHasBeenSet) {
            typeHasBeenSet = true;
            sendDefaultValueEvent(currentDefault, defaultValue);
        }
        
        if (hasChange) {
            propSheetDef.getPersistenceData().setDirty(true);
        }
    }
    
    public void setType(PropDefType type) {
        // The current decrypted default is passed back in, so a type change re-stores the same
        // value under the new type. The flag is set afterwards even when the type was unchanged,
        // which locks it; it is not reached if the call throws.
        setTypeNameAndDefaultValue(type.toString(), getDefaultValue());
        this.typeHasBeenSet = true;
    }
    
    public void setTypeName(String typeName) {
        setTypeNameAndDefaultValue(typeName, getDefaultValue());
        this.typeHasBeenSet = true;
    }

    public boolean isSecure() {
        return PropDefType.SECURE.equals(getType());
    }
    
    public void setPropSheetDef(PropSheetDef propSheetDef) {
        // Write-once, like setName; the public constructors already set it, and they reject null.
        if (this.propSheetDef != null) {
            throw new UnsupportedOperationException("Cannot set PropSheetDef when it has already been set.");
        }
        
        this.propSheetDef = propSheetDef;
        propSheetDef.getPersistenceData().setDirty(true);
    }
    
    /**
     * Only valid for types of PROP_SHEET_REF
     */
    public PropSheetDef getAllowedPropSheetDef() {
        PropSheetDef allowedPropSheetDef = null;
        // Returns null for any other type, even when a reference id is stored.
        if (PropDefType.PROP_SHEET_REF == getType()) {
            allowedPropSheetDef = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForId(allowedPropSheetDefReference);
        }
        
        return allowedPropSheetDef;
    }
    
    /**
     * Only valid for types of PROP_SHEET_REF
     */
    public void setAllowedPropSheetDef(PropSheetDef allowedPropSheetDef) {
        // For other types the reference is left untouched, but the sheet is still marked dirty.
        if (PropDefType.PROP_SHEET_REF == getType()) {
            this.allowedPropSheetDefReference = allowedPropSheetDef.getId();
        }
        
        this.propSheetDef.getPersistenceData().setDirty(true);
    }
    
    public HttpPropInfo getHttpPropInfo() {
        // Only HTTP-based types get an info created on demand; creating it does not mark the sheet
        // dirty. Other types return whatever is stored, possibly null.
        if (getType().isHttpBased() && this.httpPropInfo == null) {
            this.httpPropInfo = new HttpPropInfo(this);
        }
        return this.httpPropInfo;
    }
    
    public ScriptedPropInfo getScriptedPropInfo() {
        // Same lazy creation as getHttpPropInfo, for the scripted types and BUTTON.
        if (getType().isScriptedBased() && this.scriptedPropInfo == null) {
            this.scriptedPropInfo = new ScriptedPropInfo(this);
        }
        return this.scriptedPropInfo;
    }
    
    /**
     * Compares them alphabetically based on the name of the PropDef
     * @param other PropDef to compare to
     * @return a number less than 0 if this is less than other, a number 
     * greater than 0 if it is greater than other, and 0 if the two are 
     * equal.
     */
    public int compareTo(PropDef other) {
        // Lower-cases both names and compares them. Unlike PropDefNameComparator it has no null
        // branch, calling toLowerCase on both names directly.
        return this.name.toLowerCase().compareTo(other.getName().toLowerCase());
    }
}
