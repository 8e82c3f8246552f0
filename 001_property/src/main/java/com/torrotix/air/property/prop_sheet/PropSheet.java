package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "propSheetsCache")
@Entity
@Table(name = "ps_prop_sheet")
public class PropSheet extends AbstractEntity<UUID>
implements Persistent {
     
    private static final long serialVersionUID = -6676786342302221908L;

    public static final String PROP_SHEET_SEPARATOR = "/";

    @Transient
    private PersistenceData persistenceData = new PersistenceData(this, true);
    
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id = IDGenerator.createID();
    
    @Column(name = "name")
    @Length(max = 256)
    String name;

    @OneToMany(mappedBy = "propSheet", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    List<PropValue> propValues = new ArrayList<PropValue>();
    
    @Transient
    Handle propSheetGroupHandle;

    @ManyToOne
    @JoinColumn(name = "prop_sheet_group_id")
    private PropSheetGroup propSheetGroup;

    @Column(name = "prop_sheet_def_handle")
    String propSheetDefHandleString;

    @ManyToOne
    @JoinColumn(name = "prop_sheet_def_id")
    private PropSheetDef propSheetDef;

    @Transient
    UUID propSheetDefId;

    @Column(name = "template_handle")
    String templateHandleString;

    @ManyToOne
    @JoinColumn(name = "template_prop_sheet_id")
    private PropSheet templatePropSheet;

    @Transient
    UUID templatePropSheetId;
    
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * Gets a name for this property sheet.
     * 
     * @return The name of the property sheet.
     */
    public String getName() {
        String result = name;
        if (result == null) {
            PropSheetDef propSheetDef = getPropSheetDef();
            if (propSheetDef != null) {
                result = propSheetDef.getName();
            }
        }
        if (result == null) {
            PropSheet template = getTemplate();
            if (template != null) {
                result = template.getName();
            }
        }
        return result;
    }

    public void setName(String name) {
        if (!ObjectUtils.equals(this.name, name)) {
            this.name = name;
            persistenceData.setDirty(true);
        }
    }
    
    public List<PropValue> getPropValueList() {
        List<PropValue> result = new ArrayList<PropValue>();
        Set<String> propValueNames = new HashSet<String>();
        
        // Local values come first and their names hide template values of the same name; the
        // merged list is then sorted.
        for (PropValue propVal : propValues) {
            result.add(propVal);
            propValueNames.add(propVal.getName());
        }
        
        PropSheet template = getTemplate();
        if (template != null) {
            // Template lists are merged recursively, so a whole template chain is searched.
            for (PropValue propVal : template.getPropValueList()) {
                if (!propValueNames.contains(propVal.getName())) {
                    result.add(propVal);
                }
            }
        }
        
        Collections.sort(result);
        
        return result;
    }
    
    public List<PropValue> getDirectPropValueList() {
        List<PropValue> result = new ArrayList<PropValue>(propValues);
        
        Collections.sort(result);
        
        return result;
    }
    
    public List<String> getPropValueNames() {
        List<String> result = new ArrayList<String>();

        // Names from the template and local values are both added, so a name set in both places
        // appears twice.
        PropSheet template = getTemplate();
        if (template != null) {
            result.addAll(template.getPropValueNames());
        }
        
        for (PropValue propVal : propValues) {
            result.add(propVal.getName());
        }
        
        Collections.sort(result);
        
        return result;
    }

    /**
     * Removes all values from the property sheet.
     */
    public void clear() {
        // The merged list includes template values, but only local ones can be removed from
        // propValues; template values are left alone.
        for (PropValue value : getPropValueList()) {
            propValues.remove(value);
        }
        persistenceData.setDirty(true);
    }
    
    public Map<String, String> getPropMap() {
        Map<String, String> properties = new HashMap<String, String>();
        
        PropSheet template = getTemplate();
        if (template != null) {
            properties.putAll(template.getPropMap());
        }
        
        collectLocalProperties(properties);

        return properties;
    }
    
    public Map<String, String> getFlatDereferencedPropMap() {
        return getFlatDereferencedPropMap(new DefaultPropSheetResolver());
    }
    
    /**
     * Returns a simple map of the property names mapped to their values. Will resolve referenced
     * property sheets and fill the map with derefrenced values. Will also fill in values for 
     * hidden and missing properties with default or empty values respectively.
     * 
     * @see com.torrotix.air.property.prop_sheet.PropSheet#getFlatDereferencedPropSheet()
     */
    public Map<String, String> getFlatDereferencedPropMap(PropSheetResolver resolver) {
        Map<String, String> properties = new HashMap<String, String>();
        
        PropSheet template = getTemplate();
        if (template != null) {
            // The template is flattened with the default resolver, not the resolver passed in, so
            // a custom resolver applies only at this level.
            properties.putAll(template.getFlatDereferencedPropMap());
        }
        
        PropSheetDef propSheetDef = getPropSheetDef();
        if (propSheetDef != null) {
            getFlatDerefencedPropMapByPropSheetDef(propSheetDef, properties, resolver);
        }
        else {
            collectLocalProperties(properties);
        }

        return properties;
    }
    
    public PropSheet getFlatDereferencedPropSheet() {
        return getFlatDereferencedPropSheet(new DefaultPropSheetResolver());
    }
    
    /**
     * Gets a flattened property sheet with all references resolved.
     * All dereferenced values are also set as properties.
     * 
     * The property names of dereferenced values are stored in with the following format:
     * <referencePropName> + PROP_SHEET_SEPARATOR + <referencedPropName>
     * @param resolver
     * @return flattened property sheet
     */
    public PropSheet getFlatDereferencedPropSheet(PropSheetResolver resolver) {
        // Collect any values inherited from templates first
        PropSheet template = getTemplate();
        PropSheet propSheet;
        if (template != null) {
            // The template's flattened sheet is a fresh sheet built by this method, so local and
            // referenced values can be written into it without touching the template.
            propSheet = template.getFlatDereferencedPropSheet();
        }
        else {
            propSheet = new PropSheet();
        }
        
        // Add in local values to propSheet
        collectLocalProperties(propSheet);
        
        PropSheetDef propSheetDef = getPropSheetDef();
        if (propSheetDef != null) {
            // Now add in referenced and default/forced values to the final collected Sheet
            getFlatDerefencedPropSheetByPropSheetDef(propSheetDef, propSheet, resolver);
        }
        
        return propSheet;
    }
    
    public void collectLocalProperties(Map<String, String> properties) {
        for (PropValue property : this.propValues) {
            properties.put(property.getName(), property.getValue());
        }
    }

    private void collectLocalProperties(PropSheet properties) {
        for (PropValue property : this.propValues) {
            properties.setPropValue(property.getName(), property.getValue());
            if (property.isSecure()) {
                // The secure flag is copied after setPropValue because the two-argument setter
                // keeps the flag of an existing property and starts a new one as not secure.
                properties.getPropValueObject(property.getName()).setSecure(true);
            }
        }
    }
    
    private void getFlatDerefencedPropMapByPropSheetDef(PropSheetDef propSheetDef, 
            Map<String, String> properties, PropSheetResolver resolver) {
        for (PropDef propDef : propSheetDef.getPropDefList()){
            // Get the propertyName
            String propName = propDef.getName();
            // Get the raw propVal string value from the propSheet
            String propValue = getPropValue(propName);
            if (PropDef.PropDefType.PROP_SHEET_REF.equals(propDef.getType())){
                if (!StringUtils.isEmpty(propValue)) {
                    // Get the referenced propSheet
                    PropSheet referencedPropSheet = resolver.resolveReference(propValue);
                    // Recursively gather propVal from referenced propSheet
                    Map<String, String> refPropMap = referencedPropSheet.getFlatDereferencedPropMap();
                    for (Map.Entry<String, String> refPropEntry : refPropMap.entrySet()) {
                        // Construct propVal name out of old name and reference name
                        String refPropName = propName + PROP_SHEET_SEPARATOR + refPropEntry.getKey();
                        properties.put(refPropName, refPropEntry.getValue());
                    }
                }
            }
            else {
                if (propDef.isHidden()) {
                    // Hidden property always present and never changed from default
                    // Always use the default value
                    properties.put(propName, propDef.getDefaultValue());
                }
                else {
                    // Check to see if non-null value has been inherited and
                    // the new value is null/empty
                    if (properties.containsKey(propName) && StringUtils.isEmpty(propValue))   {
                        // We'll keep the inherited value
                        continue;
                    }
                    // Set propDef to propVal value
                    // This will clear previously-inherited values
                    properties.put(propName, propValue);
                }
            }
        }
    }
    
    private void getFlatDerefencedPropSheetByPropSheetDef(PropSheetDef propSheetDef, 
            PropSheet propSheet, PropSheetResolver resolver) {
        for (PropDef propDef : propSheetDef.getPropDefList()){
            // Get the propertyName
            String propName = propDef.getName();
            // Get the raw propVal string value from the propSheet
            String propValue = getPropValue(propName);
            if (PropDef.PropDefType.PROP_SHEET_REF.equals(propDef.getType())){
                if (!StringUtils.isEmpty(propValue)) {
                    // Get the referenced propSheet
                    PropSheet referencedPropSheet = resolver.resolveReference(propValue);
                    // Recursively gather propVal from referenced propSheet
                    PropSheet flatRefPropSheet = referencedPropSheet.getFlatDereferencedPropSheet();
                    for (PropValue refPropValue : flatRefPropSheet.getPropValueList()) {
                        // Construct propVal name out of old name and reference name
                        String refPropName = propName + PROP_SHEET_SEPARATOR + refPropValue.getName();
                        propSheet.setPropValue(refPropName, refPropValue.getValue());
                        if (refPropValue.isSecure()) {
                            propSheet.getPropValueObject(refPropName).setSecure(true);
                        }
                    }
                }
                // The reference property itself is always written, even when empty, after its
                // expanded "name/child" entries.
                propSheet.setPropValue(propName, propValue);
            }
            else {
                if (propDef.isHidden()) {
                    // Hidden property always present
                    // Use the default value unless a non-blank value is set
                    if (StringUtils.isNotBlank(propValue)) {
                        propSheet.setPropValue(propName, propValue);
                    }
                    else {
                        propSheet.setPropValue(propName, propDef.getDefaultValue());
                    }
                }
                else {
                    // Keep a non-empty inherited value if the new value is null/empty
                    if (!StringUtils.isNotEmpty(propSheet.getPropValue(propName)) || !StringUtils.isEmpty(propValue)) {
                        // Set propDef to propVal value
                        // This will clear previously-inherited values
                        propSheet.setPropValue(propName, propValue);
                    }
                }
            }
            // Secure marking happens after the value is set; a null value leaves no property, so
            // there may be nothing to mark.
            if (propDef.isSecure()) {
                PropValue propValueObject = propSheet.getPropValueObject(propName);
                if (propValueObject != null) {
                    propValueObject.setSecure(true);
                }
            }
        }
    }
    
    public PropValue getPropValueObject(String name) {
        PropValue result = null;
        
        for (PropValue prop : this.propValues) {
            if (prop.getName().equals(name)) {
                result = prop;
                break;
            }
        }
        
        return result;
    }

    /**
     * Gets an unresolved raw string from the prop sheet with the specified name.
     * Searches templates if not found in a given property sheet.
     * 
     * @param name The prop value name to look up.
     * @returns The found prop value or null if not set.
     */
    public String getPropValue(String name) {
        String result = null;
        
        PropValue propValueObject = getPropValueObject(name);
        if (propValueObject != null) {
            result = propValueObject.getValue();
        }
        
        PropSheet template = getTemplate();
        if (template != null) {
            // The template is consulted only when no local value exists or the local value is
            // null.
            if (result == null) {
                result = template.getPropValue(name);
            }
        }
        
        return result;
    }

    /**
     * Gets the safe value of the PropValue with the specified name.
     * Searches templates if not found in a given property sheet.
     * 
     * @param name The prop value name to look up.
     * @returns The found prop value or null if not set.
     */
    public String getSafePropValue(String name) {
        String result = null;
        
        PropValue propValueObject = getPropValueObject(name);
        if (propValueObject != null) {
            result = propValueObject.getSafeValue();
        }
        
        PropSheet template = getTemplate();
        if (template != null) {
            if (result == null) {
                result = template.getSafePropValue(name);
            }
        }
        
        return result;
    }
    
    public void addPropValue(PropValue propValue) {
        PropSheet propValuePropSheet = propValue.getPropSheet();
        // A value owned by another sheet is rejected; one owned by this sheet or unowned is
        // accepted.
        if (propValuePropSheet != null && !propValuePropSheet.equals(this)) {
            throw new TranslatableException("PropValue %s belongs to a different PropSheet already.",
                    propValue);
        }
        
        String name = propValue.getName();
        // Names are unique within a sheet; a second value with the same name throws.
        if (getPropValueObject(name) != null) {
            throw new TranslatableException("A PropValue named %s already exists in this PropSheet.",
                    name);
        }

        if (propValuePropSheet == null) {
            propValue.setPropSheet(this);
        }
        this.propValues.add(propValue);
        persistenceData.setDirty(true);
    }
    
    public void addOrOverwritePropValues(PropSheet propSheet) {
        for (PropValue propValue : propSheet.getDirectPropValueList()) {
            // Raw values are copied with each value's own secure flag; sheet-def secure flags
            // still take precedence.
            setPropValue(propValue.getName(), propValue.getRawValue(), propValue.isSecure());
        }
    }
    
    public PropValue setPropValue(PropDef propDef, String value) {
        return setPropValue(propDef.getName(), value, propDef.isSecure());
    }
    
    private PropValue setPropValue(String name, String value, boolean securityValue) {
        PropValue property = getPropValueObject(name);
        
        // A null value removes a local property; when no local property exists nothing changes,
        // though the sheet is still marked dirty.
        if (value == null && property != null) {
            this.propValues.remove(property);
        }
        else if (value != null) {
            boolean secure = securityValue;
            
            PropDef propDef = getPropDef(name);
            if (propDef != null) {
                secure = propDef.isSecure();
            }
            
            // The sheet def's secure flag overrides the caller's flag, so a property defined as
            // secure is always stored secure even when the caller passes false.
            if (secure && PropDef.SECURE_MASK_VALUE.equals(value)) {
                // a masked value never overwrites; only a missing secure property gets its default
                if (property == null && propDef != null && propDef.isSecure() && PropDef.SECURE_MASK_VALUE.equals(value)) {
                    property = new PropValue(name, propDef.getDefaultValue(), true);
                    // A masked "****" value is never stored: an existing property keeps its value,
                    // and a missing secure property defined in the sheet def gets the def's
                    // default instead of the mask text.
                    addPropValue(property);
                }
            }
            else {
                if (property != null) {
                    property.setValue(value);
                }
                else {
                    // The property is created with an empty value and attached first, then given
                    // the real value, so addPropValue's ownership and duplicate-name checks run
                    // before setValue.
                    property = new PropValue(name, StringUtils.EMPTY);
                    addPropValue(property);
                    property.setValue(value);
                }
                property.setSecure(secure);
            }
        }
        persistenceData.setDirty(true);
        
        return property;
    }
    
    /**
     * Sets a value, keeping the secure flag of an existing property.
     * Also see setSecurePropValue()
     */
    public PropValue setPropValue(String name, String value) {
        PropValue property = getPropValueObject(name);
        boolean secure = property != null && property.isSecure();
        
        return setPropValue(name, value, secure);
    }
    
    private PropDef getPropDef(String name) {
        PropDef result = null;
        
        PropSheetDef propSheetDef = getPropSheetDef();
        if (propSheetDef != null) {
            result = propSheetDef.getPropDef(name);
        }
        
        return result;
    }

    public void setPropValues(Map<String, String> propValues) {
        if (propValues == null || propValues.isEmpty()) {
            clear();
        }
        else {
            Set<String> missedPropValNames = new HashSet<String>();
            // Names start as candidates for removal and are crossed off as the map sets them; any
            // left over are removed with a null value.
            missedPropValNames.addAll(getPropValueNames());
            for (Map.Entry<String, String> propValue : propValues.entrySet()) {
                setPropValue(propValue.getKey(), propValue.getValue());
                missedPropValNames.remove(propValue.getKey());
            }
            for (String name : missedPropValNames) {
                setPropValue(name, null);
            }
        }
    }

    public void setPropValues(PropSheet newSheet) {
        List<PropValue> propValues = newSheet.getPropValueList();
        
        // The source list is read before clear(), so passing this same sheet still sees its
        // values.
        clear();
        for (PropValue propValue : propValues) {
            setPropValue(propValue.getName(), propValue.getValue(), propValue.isSecure());
        }
    }
    
    public void removePropValue(PropValue propValue) {
        this.propValues.remove(propValue);
        persistenceData.setDirty(true);
    }
    
    /**
     * Sets a secure property value.
     * A null value removes the property.
     * Also see setPropValue()
     */
    public PropValue setSecurePropValue(String name, String value) {
        PropValue property = getPropValueObject(name);
        if (property != null) {
            if (value == null) {
                this.propValues.remove(property);
                // A versioned sheet only drops the property from its list; an unversioned one also
                // deletes the row through the current session.
                if (!isVersioned()) {
                    PropertyConfiguration config = PropertyConfiguration.getInstance();
                    Session session = config.getSessionLookup().getSession();
                    session.delete(property);
                }
            }
            else {
                // update the exisiting property to be secure
                property.setSecure(true);
                property.setValue(value);
            }
        }
        else {
            if (value != null) {
                // create a new secure property
                property = new PropValue(name, value);
                property.setSecure(true);
                addPropValue(property);
            }
        }
        persistenceData.setDirty(true);
        
        return property;
    }
    
    public UUID getPropSheetDefId() {
        return propSheetDefId;
    }
    
    public Handle getPropSheetDefHandle() {
        Handle result = null;

        if (propSheetDefHandleString != null) {
            result = new Handle(propSheetDefHandleString);
        }
        
        return result;
    }
    
    public boolean isPropSheetDefResolved() {
        return resolvedPropSheetDef != null || propSheetDef != null;
    }
    
    // intended for those cases in which we already have
    // the resolved dependency and we want to ensure that
    // we always use a resolved dependency.
    public void setResolvedPropSheetDef(PropSheetDef propSheetDef) {
        if (propSheetDef == null) {
            throw new IllegalArgumentException("propSheetDef must not be null!");
        }
        
        this.resolvedPropSheetDef = propSheetDef;
    }
    
    // normal getter.
    public PropSheetDef getPropSheetDef() {
        // The resolved def is cached; a direct reference wins over the id lookup, the handle is
        // tried next, and the template's def is the last fallback.
        if (resolvedPropSheetDef == null) {
            
            if ((this.propSheetDef != null)
                    || (propSheetDefId != null) 
                    || (propSheetDefHandleString != null)) {
                
                if (this.propSheetDef != null) {
                    resolvedPropSheetDef = this.propSheetDef;
                }
                else if (propSheetDefId != null) {
                    resolvedPropSheetDef = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForId(propSheetDefId);
                }
                
                if ((resolvedPropSheetDef == null) && (propSheetDefHandleString != null)) {
                    Handle handle = new Handle(propSheetDefHandleString);
                    resolvedPropSheetDef = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(handle);
                    if (resolvedPropSheetDef != null) {
                        // The id found through the handle is remembered for later lookups.
                        propSheetDefId = resolvedPropSheetDef.getId();
                    }
                }
                
                if (resolvedPropSheetDef == null) {
                    // see if our template has a propSheetDef
                    PropSheet template = getTemplate();
                    if (template != null) {
                        resolvedPropSheetDef = template.getPropSheetDef();
                    }
                }
            }
        }
        
        return resolvedPropSheetDef;
    }
    
    public void setPropSheetDef(PropSheetDef propSheetDef) {
        setPropSheetDef(propSheetDef, false);
    }
    
    private boolean shouldUpdatePropSheetDef(PropSheetDef propSheetDef, boolean useSpecificVersion) {
        boolean result = true;
        
        // Returns false when the given def already matches the stored handle, id or reference, or
        // when both are null, so setPropSheetDef does not mark the sheet dirty needlessly.
        if ((propSheetDef != null) &&
                ((this.propSheetDef != null) 
                        || (propSheetDefId != null) 
                        || (propSheetDefHandleString != null))) {
            UUID psdId = propSheetDef.getId();
            if (propSheetDef.isVersioned() && (propSheetDefHandleString != null)) {
                int version = -1;
                if (useSpecificVersion) {
                    version = propSheetDef.getPersistenceData().getRelativeVersion();
                }
                // Version -1 builds a handle without a specific version; the stored string must
                // match exactly, so the useSpecificVersion flag affects the comparison.
                Handle psdHandle = new Handle(propSheetDef.getPersistenceData().getPath(), version);
                if (psdHandle.toString().equals(propSheetDefHandleString)) {
                    result = false;
                }
            } 
            else {
                if (propSheetDef.equals(this.propSheetDef)) {
                    result = false;
                }
                if (psdId.equals(propSheetDefId)
                        || ((this.propSheetDef != null)
                                && (psdId.equals(this.propSheetDef.getId())))) {
                    result = false;
                }
            }
        } 
        else if ((propSheetDef == null) 
                && (this.propSheetDef == null)
                && (propSheetDefId == null) 
                && (propSheetDefHandleString == null)) {
            result = false;
        }
        
        return result;
    }
    
    public void setPropSheetDef(PropSheetDef propSheetDef, boolean useSpecificVersion) {
        if (shouldUpdatePropSheetDef(propSheetDef, useSpecificVersion)) {
            
            // Only one of handle, id or direct reference is kept: versioned defs by handle,
            // unversioned defs by id from a versioned sheet, and by reference otherwise.
            propSheetDefHandleString = null;
            propSheetDefId = null;
            this.propSheetDef = null;
            
            if (propSheetDef != null) {
                if (propSheetDef.isVersioned()) {
                    int version = -1;
                    if (useSpecificVersion) {
                        version = propSheetDef.getPersistenceData().getRelativeVersion();
                    }
                    Handle propSheetDefHandle = new Handle(propSheetDef.getPersistenceData().getPath(), version);
                    propSheetDefHandleString = propSheetDefHandle.toString();
                }
                else {
                    if (isVersioned()) {
                        propSheetDefId = propSheetDef.getId();
                    }
                    else {
                        this.propSheetDef = propSheetDef;
                    }
                }
            }
            // The cache is set even when null, so clearing the def makes later lookups return null
            // without falling back to the template.
            resolvedPropSheetDef = propSheetDef;
            persistenceData.setDirty(true);
        }
    }
    
    /**
     * Gets the property sheet group.
     * @return The property sheet group.
     */
    public PropSheetGroup getPropSheetGroup() {
        PropSheetGroup result = null;
        if (propSheetGroup != null) {
            result = propSheetGroup;
        }
        else if (propSheetGroupHandle != null) {
            result = PropSheetGroupFactoryRegistry.getFactory()
                    .getPropSheetGroupForHandle(propSheetGroupHandle);
        }
        return result;
    }
    
    /**
     * Sets the property sheet group.
     * @param propSheetGroup The property sheet group.
     */
    public void setPropSheetGroup(PropSheetGroup propSheetGroup) {
        // The group is kept either as an unversioned reference or as a handle with version -1 for
        // a versioned group, never both.
        propSheetGroupHandle = null;
        this.propSheetGroup = null;
        if (propSheetGroup != null) {
            if (propSheetGroup.isVersioned()) {
                this.propSheetGroupHandle = new Handle(
                        propSheetGroup.getPersistenceData().getPath(),
                        -1);
            }
            else {
                this.propSheetGroup = propSheetGroup;
            }
        }
        persistenceData.setDirty(true);
    }
    
    public Handle getTemplateHandle() {
        if (templateHandleString != null) {
            return new Handle(templateHandleString);
        }
        return null;
    }
    
    transient PropSheet resolvedTemplatePropSheet;
    transient PropSheetDef resolvedPropSheetDef;
    
    // intended for those cases in which we already have
    // the resolved dependency and we want to ensure that
    // we always use a resolved dependency.
    public void setResolvedTemplatePropSheet(PropSheet propSheet) {
        this.resolvedTemplatePropSheet = propSheet;
    }

    // normal getter.
    public PropSheet getTemplate() {
        // The resolved template is cached, and a null result is retried on every call.
        if (resolvedTemplatePropSheet == null) {
            if (templatePropSheet != null) {
                resolvedTemplatePropSheet = templatePropSheet;
            }
            else if (templatePropSheetId != null) {
                resolvedTemplatePropSheet = PropSheetFactoryRegistry.getFactory()
                    .getPropSheetForId(templatePropSheetId);
            }
            else if (templateHandleString != null) {
                Handle handle = new Handle(templateHandleString);
                resolvedTemplatePropSheet = PropSheetFactoryRegistry.getFactory()
                    .getPropSheetForHandle(handle);
            }
        }

        return resolvedTemplatePropSheet;
    }
    
    
    /**
     * Sets the template property sheet for inheritance.
     * @param templatePropSheet the template, or null to remove it
     */
    public void setTemplate(PropSheet templatePropSheet) {
        setTemplate(templatePropSheet, false);
    }
    
    public void setTemplate(PropSheet templatePropSheet, boolean useSpecificVersion) {
        // The template link follows the same rule as the def: handle for a versioned template, id
        // from a versioned sheet, and direct reference otherwise.
        templateHandleString = null;
        templatePropSheetId = null;
        this.templatePropSheet = null;
        if (templatePropSheet != null) {
            if (templatePropSheet.isVersioned()) {
                int version = -1;
                if (useSpecificVersion) {
                    version = templatePropSheet.getPersistenceData().getRelativeVersion();
                }
                Handle templatePropSheetHandle = new Handle(
                        templatePropSheet.getPersistenceData().getPath(),
                        version);
                templateHandleString = templatePropSheetHandle.toString();
            }
            else {
                if (isVersioned()) {
                    templatePropSheetId = templatePropSheet.getId();
                }
                else {
                    this.templatePropSheet = templatePropSheet;
                }
            }
        }
        // The cache is set even when null, so the old template is no longer read.
        resolvedTemplatePropSheet = templatePropSheet;
        persistenceData.setDirty(true);
    }
    
    public boolean isVersioned() {
        // A sheet counts as versioned when its persistence data has a path.
        return persistenceData.getPath() != null;
    }

    /**
     * Gets the meta-data associated with this property sheet version.
     * @return The meta-data associated with this property sheet version.
     */
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }
    
    /**
     * This method copies the default values from the propSheetDef into this propSheet
     * Make sure we set secure properties as needed
     */
    public void setDefaultPropertiesFromPropSheetDef() {
        // This requires a sheet def; with none, the loop below throws a NullPointerException.
        PropSheetDef psDef = getPropSheetDef();
        
        for (PropDef propDef : psDef.getPropDefList()) {
            String value = propDef.getDefaultValue();
            
            // we only want to set the value if it is non-empty or if
            // the property is not required
            if (value != null && (!value.equals("") || !propDef.isRequired())) {
                if (propDef.isSecure()) {
                    setSecurePropValue(propDef.getName(), value);
                }
                else {
                    setPropValue(propDef.getName(), value);
                }
            }
        }
    }
    
    /**
     * PropVals will be added as necessary
     */
    public void updateFromPropSheetDef(PropSheetDef psd) {
        for (PropDef pd : psd.getPropDefList()) {
            String propName = pd.getName();
            String value = pd.getDefaultValue();
            boolean secure = pd.isSecure();
            
            PropValue pv = getPropValueObject(propName);
            if (pv != null) {
                // Existing values are refreshed only while still using the default, so values a
                // user has set are kept.
                if (pv.isUsingDefault()) {
                    if (secure) {
                        setSecurePropValue(propName, value);
                    }
                    else {
                        setPropValue(propName, value);
                    }
                }
            }
            else {
                if (secure) {
                    setSecurePropValue(propName, value);
                }
                else {
                    setPropValue(propName, value);
                }
            }
        }
    }
}
