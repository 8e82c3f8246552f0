/*
 * Writes a PropSheetDef as one XML element, with scalar fields as attributes and then wrapper
 * elements for sheet ids, sheet handles and PropDefs, and reads such an element back into a new
 * def. The PropDef part is handed to PropDefVCHelper, and toObject links each PropDef back to the
 * def because that helper leaves the link out. toObject ends by clearing the def's dirty flag, so
 * a def read from XML starts clean.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefVCHelper;
import com.torrotix.air.property.prop_sheet.PropSheetHandle;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts a PropSheetDef to and from its XML element, with its PropDefs in order and the ids and
 * handles of its sheets as child collections.
 */
public class PropSheetDefVCHelper extends XMLVCHelper<PropSheetDef> {

    // XML element names
    public static final String PROP_SHEET_DEF_ELEMENT = "propSheetDef";
    public static final String PROP_SHEET_DEFS_ELEMENT = "propSheetDefs";
    public static final String PROP_SHEET_IDS_ELEMENT = "propSheetIds";
    public static final String PROP_SHEET_ID_ELEMENT = "propSheetId";
    public static final String PROP_SHEET_HANDLES_ELEMENT = "propSheetHandles";
    public static final String PROP_SHEET_HANDLE_ELEMENT = "propSheetHandle";

    // XML attribute names
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String TEMPLATE_ID = "templatePropSheetDefId";
    public static final String TEMPLATE_HANDLE = "templatePropSheetDefHandle";
    public static final String PROP_SHEET_GROUP_HANDLE = "propSheetGroupHandle";
    public static final String HANDLE_ATTRIBUTE = "handle";

    /**
     * @see XMLVCHelper#toObject(Element)
     */
    @Override
    public PropSheetDef toObject(Element element) {
        // Fields are set directly on a new def, not through its setters.
        PropSheetDef propSheetDef = new PropSheetDef();

        propSheetDef.id = getUUIDAttribute(element, ID_ATTRIBUTE);
        propSheetDef.name = getNullableStringAttribute(element, NAME_ATTRIBUTE);
        propSheetDef.description = getNullableStringAttribute(element, DESCRIPTION_ATTRIBUTE);
        propSheetDef.templatePropSheetDefId = getUUIDAttribute(element, TEMPLATE_ID);
        propSheetDef.templateHandleString = getNullableStringAttribute(element, TEMPLATE_HANDLE);
        // StringUtils.isEmpty is true for null and empty text alike, so a def written without a
        // group handle gets none back.
        String propSheetGroupHandleString = element.getAttribute(PROP_SHEET_GROUP_HANDLE);
        if (!StringUtils.isEmpty(propSheetGroupHandleString)) {
            propSheetDef.propSheetGroupHandle = new Handle(propSheetGroupHandleString);
        }

        // Ids and handles come back in document order, and each handle is wrapped in a new
        // PropSheetHandle owned by this def.
        for (Element idElement : PropDefVCHelper.getChildElements(element, PROP_SHEET_IDS_ELEMENT)) {
            propSheetDef.propSheetIds.add(getUUIDAttribute(idElement, ID_ATTRIBUTE));
        }
        for (Element handleElement : PropDefVCHelper.getChildElements(element, PROP_SHEET_HANDLES_ELEMENT)) {
            propSheetDef.propSheetHandles.add(new PropSheetHandle(propSheetDef,
                    new Handle(handleElement.getAttribute(HANDLE_ATTRIBUTE))));
        }

        // the PropDefs in their order, each linked back to this def
        PropDefVCHelper propDefVCHelper = new PropDefVCHelper();
        Element propDefsElement = DOMUtils.getFirstChild(element,
                propDefVCHelper.getObjectCollectionElementName());
        // The PropDefs are looked up under PropDefVCHelper's collection element name, so toXML
        // must write them under that same name.
        propSheetDef.propDefs = propDefVCHelper.toObjectList(propDefsElement);
        // PropDefVCHelper does not store the def link, so each PropDef gets it back here.
        for (PropDef propDef : propSheetDef.propDefs) {
            propDef.setPropSheetDef(propSheetDef);
        }

        // clear the dirty flag
        propSheetDef.getPersistenceData().setDirty(false);

        return propSheetDef;
    }

    /**
     * @see XMLVCHelper#toXML(Object, Document)
     */
    @Override
    public Element toXML(PropSheetDef propSheetDef, Document document) {
        Element element = document.createElement(getObjectElementName());

        // Requires an id, which is turned into text without a null check.
        element.setAttribute(ID_ATTRIBUTE, propSheetDef.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, propSheetDef.name);
        element.setAttribute(DESCRIPTION_ATTRIBUTE, propSheetDef.description);
        // Template id, template handle and group handle are written only when set, so toObject
        // finds them absent otherwise.
        if (propSheetDef.templatePropSheetDefId != null) {
            element.setAttribute(TEMPLATE_ID, propSheetDef.templatePropSheetDefId.toString());
        }
        if (propSheetDef.templateHandleString != null) {
            element.setAttribute(TEMPLATE_HANDLE, propSheetDef.templateHandleString);
        }
        if (propSheetDef.propSheetGroupHandle != null) {
            element.setAttribute(PROP_SHEET_GROUP_HANDLE, propSheetDef.propSheetGroupHandle.toString());
        }

        // The ids and handles wrappers are always added, even when empty, so toObject finds them
        // on every def written here.
        Element idsElement = document.createElement(PROP_SHEET_IDS_ELEMENT);
        for (UUID propSheetId : propSheetDef.propSheetIds) {
            Element idElement = document.createElement(PROP_SHEET_ID_ELEMENT);
            idElement.setAttribute(ID_ATTRIBUTE, propSheetId.toString());
            idsElement.appendChild(idElement);
        }
        element.appendChild(idsElement);

        Element handlesElement = document.createElement(PROP_SHEET_HANDLES_ELEMENT);
        for (PropSheetHandle propSheetHandle : propSheetDef.propSheetHandles) {
            Element handleElement = document.createElement(PROP_SHEET_HANDLE_ELEMENT);
            // The handle text goes through getHandle, which parses the stored string and prints it
            // again.
            handleElement.setAttribute(HANDLE_ATTRIBUTE, propSheetHandle.getHandle().toString());
            handlesElement.appendChild(handleElement);
        }
        element.appendChild(handlesElement);

        PropDefVCHelper propDefVCHelper = new PropDefVCHelper();
        // The list is copied to an array in its current order for the base helper's array form of
        // toXML.
        element.appendChild(propDefVCHelper.toXML(
                propSheetDef.propDefs.toArray(new PropDef[propSheetDef.propDefs.size()]), document));

        return element;
    }

    @Override
    public String getObjectElementName() {
        return PROP_SHEET_DEF_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PROP_SHEET_DEFS_ELEMENT;
    }

    @Override
    public Class<PropSheetDef> getPersistentClass() {
        return PropSheetDef.class;
    }
}
