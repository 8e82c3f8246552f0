/*
 * Maps a PropSheetGroup to one XML element and back. toXML writes the id as an attribute plus four
 * child collections: sheet ids, sheet handle strings, definition ids and definition handle
 * strings. Each collection holds one member element per value. toObject reads the same names back
 * and ends with the dirty flag cleared. Ids travel as UUIDs, while handles stay plain strings in
 * both directions.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.prop_def.PropDefVCHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;

import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts a PropSheetGroup to and from its XML element, with the ids and handles of its sheets
 * and definitions as child collections.
 */
public class PropSheetGroupVCHelper extends XMLVCHelper<PropSheetGroup> {

    // XML element names
    public static final String PROP_SHEET_GROUP_ELEMENT = "propSheetGroup";
    public static final String PROP_SHEET_GROUPS_ELEMENT = "propSheetGroups";
    public static final String PROP_SHEET_IDS_ELEMENT = "propSheetIds";
    public static final String PROP_SHEET_HANDLES_ELEMENT = "propSheetHandles";
    public static final String PROP_SHEET_DEF_IDS_ELEMENT = "propSheetDefIds";
    public static final String PROP_SHEET_DEF_HANDLES_ELEMENT = "propSheetDefHandles";
    public static final String MEMBER_ELEMENT = "member";

    // XML attribute names
    public static final String ID_ATTRIBUTE = "id";
    public static final String HANDLE_ATTRIBUTE = "handle";

    /**
     * @see XMLVCHelper#toObject(Element)
     */
    @Override
    public PropSheetGroup toObject(Element element) {
        // The group is filled by direct field access and its four sets are only added to, so they
        // must already exist after the no-argument constructor.
        PropSheetGroup propSheetGroup = new PropSheetGroup();

        propSheetGroup.id = getUUIDAttribute(element, ID_ATTRIBUTE);
        // Each loop reads one collection written by the private toXML, taking the named attribute
        // from every element getChildElements returns; a set saved empty gives no additions.
        for (Element member : PropDefVCHelper.getChildElements(element, PROP_SHEET_IDS_ELEMENT)) {
            propSheetGroup.propSheetIds.add(getUUIDAttribute(member, ID_ATTRIBUTE));
        }
        for (Element member : PropDefVCHelper.getChildElements(element, PROP_SHEET_HANDLES_ELEMENT)) {
            // Handles are kept as the raw attribute text; DOM getAttribute gives an empty string,
            // not null, for a member lacking the attribute.
            propSheetGroup.propSheetHandleStrings.add(member.getAttribute(HANDLE_ATTRIBUTE));
        }
        for (Element member : PropDefVCHelper.getChildElements(element, PROP_SHEET_DEF_IDS_ELEMENT)) {
            propSheetGroup.propSheetDefIds.add(getUUIDAttribute(member, ID_ATTRIBUTE));
        }
        for (Element member : PropDefVCHelper.getChildElements(element, PROP_SHEET_DEF_HANDLES_ELEMENT)) {
            propSheetGroup.propSheetDefHandleStrings.add(member.getAttribute(HANDLE_ATTRIBUTE));
        }

        // clear the dirty flag
        propSheetGroup.getPersistenceData().setDirty(false);

        return propSheetGroup;
    }

    /**
     * @see XMLVCHelper#toXML(Object, Document)
     */
    @Override
    public Element toXML(PropSheetGroup propSheetGroup, Document document) {
        Element element = document.createElement(getObjectElementName());

        element.setAttribute(ID_ATTRIBUTE, propSheetGroup.getId().toString());
        // The four collections are appended in a fixed order, and the reader looks each one up by
        // name.
        element.appendChild(toXML(propSheetGroup.propSheetIds, PROP_SHEET_IDS_ELEMENT, ID_ATTRIBUTE, document));
        element.appendChild(toXML(propSheetGroup.propSheetHandleStrings, PROP_SHEET_HANDLES_ELEMENT, HANDLE_ATTRIBUTE, document));
        element.appendChild(toXML(propSheetGroup.propSheetDefIds, PROP_SHEET_DEF_IDS_ELEMENT, ID_ATTRIBUTE, document));
        element.appendChild(toXML(propSheetGroup.propSheetDefHandleStrings, PROP_SHEET_DEF_HANDLES_ELEMENT, HANDLE_ATTRIBUTE, document));

        return element;
    }

    @Override
    public String getObjectElementName() {
        return PROP_SHEET_GROUP_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PROP_SHEET_GROUPS_ELEMENT;
    }

    @Override
    public Class<PropSheetGroup> getPersistentClass() {
        return PropSheetGroup.class;
    }

    /**
     * @return a collection element holding one member element a value, the value in the given
     * attribute.
     */
    private Element toXML(Set<?> values, String collectionName, String attributeName, Document document) {
        // For a group with two sheet ids this builds a propSheetIds element with two member
        // children, each holding one id in its id attribute; an empty set still yields the empty
        // collection element.
        Element collection = document.createElement(collectionName);
        for (Object value : values) {
            Element member = document.createElement(MEMBER_ELEMENT);
            // The value's toString is what gets stored, so the reader must be able to parse that
            // text back, as getUUIDAttribute does for ids.
            member.setAttribute(attributeName, value.toString());
            collection.appendChild(member);
        }
        return collection;
    }
}
