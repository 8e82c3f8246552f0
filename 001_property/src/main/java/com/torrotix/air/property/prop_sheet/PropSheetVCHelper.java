/*
 * Converts PropSheet objects to and from XML elements for the versioned store. toObject reads the
 * attributes straight into the sheet's fields and rebuilds its property values from the nested
 * collection element through PropValueVCHelper. It then links each value back to the sheet and
 * clears the dirty flag. toXML writes the same attributes, skipping optional ones that are null,
 * and appends the property values as one child element. The shared attribute constants keep the
 * two directions in step.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.prop_value.PropValueVCHelper;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropSheetVCHelper 
extends XMLVCHelper<PropSheet> {
    
    // XML element name
    public static final String PROP_SHEET_ELEMENT = "propSheet";
    public static final String PROP_SHEETS_ELEMENT = "propSheets";

    // XML attribute names
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    /**
     * The definition and the template each have an id form and a handle form; a sheet carries
     * whichever form its fields hold.
     */
    public static final String PROP_SHEET_DEF_ID = "propSheetDefId";
    public static final String PROP_SHEET_DEF_HANDLE = "propSheetDefHandle";
    public static final String TEMPLATE_ID = "templatePropSheetId";
    public static final String TEMPLATE_HANDLE = "templatePropSheetHandle";
    public static final String PROP_SHEET_GROUP_HANDLE = "propSheetGroupHandle";
    
    public PropSheetVCHelper() {
        super();
    }
    
    /**
     * @see XMLVCHelper#toObject(Element)
     */
    @Override
    public PropSheet toObject(Element element) {
        // create a PropSheet instance to fill
        PropSheet propSheet = new PropSheet();

        // parse attributes
        propSheet.id = getUUIDAttribute(element, ID_ATTRIBUTE);
        propSheet.name = getNullableStringAttribute(element, NAME_ATTRIBUTE);
        propSheet.propSheetDefId = getUUIDAttribute(element, PROP_SHEET_DEF_ID);
        // Handle strings are copied only when the attribute exists, so an absent attribute leaves
        // the field null, the same state toXML skips when writing.
        if (element.hasAttribute(PROP_SHEET_DEF_HANDLE)) {
            propSheet.propSheetDefHandleString = element.getAttribute(PROP_SHEET_DEF_HANDLE);
        }
        propSheet.templatePropSheetId = getUUIDAttribute(element, TEMPLATE_ID);
        if (element.hasAttribute(TEMPLATE_HANDLE)) {
            propSheet.templateHandleString = element.getAttribute(TEMPLATE_HANDLE);
        }
        // DOM getAttribute returns an empty string for a missing attribute, and isEmpty treats
        // that like null, so no handle is built in that case.
        String propSheetGroupHandleString = element.getAttribute(PROP_SHEET_GROUP_HANDLE);
        if (!StringUtils.isEmpty(propSheetGroupHandleString)) {
            propSheet.propSheetGroupHandle = new Handle(propSheetGroupHandleString);
        }

        // parse prop list child
        PropValueVCHelper propValueVCHelper = new PropValueVCHelper();
        // The value list is located by the value helper's own collection element name, the same
        // element toXML appends, so both directions must use PropValueVCHelper.
        String collectionName = propValueVCHelper.getObjectCollectionElementName();
        Element propListElement = DOMUtils.getFirstChild(element, collectionName);
        propSheet.propValues = propValueVCHelper.toObjectList(propListElement);

        // set the prop sheet on each prop value
        for (PropValue propValue : propSheet.propValues) {
            // The parsed values do not know their sheet, so the back-reference is set once the
            // whole list exists.
            propValue.setPropSheet(propSheet);
        }

        // clear the dirty flag
        propSheet.getPersistenceData().setDirty(false);

        return propSheet;
    }

    /**
     * @see XMLVCHelper#toXML(Object, Document)
     */
    public Element toXML(PropSheet propSheet, Document document) {
        Element element = document.createElement(getObjectElementName());

        element.setAttribute(ID_ATTRIBUTE, propSheet.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, propSheet.name);

        // Optional references are written only when set, matching toObject, which treats a missing
        // attribute as an absent reference.
        if (propSheet.propSheetDefId != null) {
            element.setAttribute(PROP_SHEET_DEF_ID, propSheet.propSheetDefId.toString());
        }
        
        if (propSheet.propSheetDefHandleString != null) {
            element.setAttribute(PROP_SHEET_DEF_HANDLE, propSheet.propSheetDefHandleString);
        }
        
        if (propSheet.templatePropSheetId != null) {
            element.setAttribute(TEMPLATE_ID, propSheet.templatePropSheetId.toString());
        }
        
        if (propSheet.templateHandleString != null) {
            element.setAttribute(TEMPLATE_HANDLE, propSheet.templateHandleString);
        }
        
        if (propSheet.propSheetGroupHandle != null) {
            element.setAttribute(PROP_SHEET_GROUP_HANDLE, propSheet.propSheetGroupHandle.toString());
        }

        // include property child elements
        PropValueVCHelper pvHelper = new PropValueVCHelper();
        // The list is copied into an array of exactly its size because the value helper's toXML
        // takes an array.
        PropValue[] propValueArray = propSheet.propValues.toArray(new PropValue[propSheet.propValues.size()]);
        element.appendChild(pvHelper.toXML(propValueArray, document));

        return element;
    }

    /**
     * @see XMLVCHelper#getObjectElementName()
     */
    public String getObjectElementName() {
        return PROP_SHEET_ELEMENT;
    }

    /**
     * @see XMLVCHelper#getObjectCollectionElementName()
     */
    public String getObjectCollectionElementName() {
        return PROP_SHEETS_ELEMENT;
    }

    /**
     * @see XMLVCHelper#getPersistentClass()
     */
    public Class<PropSheet> getPersistentClass() {
        return PropSheet.class;
    }
}
