/*
 * Turns a PropDef into one XML element, with its scalar fields as attributes and its allowed
 * values as a nested list, and builds a fresh PropDef back from such an element. toXML and
 * toObject share the element and attribute names declared here, so renaming a constant changes
 * both what is written and what is expected. getChildElements is also used by PropSheetDefVCHelper
 * to read its own child collections.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.vc.xml.XMLVCHelper;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts a PropDef's persistent fields, its allowed values included, to and from XML. The link
 * to the PropSheetDef is not written: the PropSheetDef's helper sets it.
 */
public class PropDefVCHelper extends XMLVCHelper<PropDef> {

    // XML element names
    public static final String PROP_DEF_ELEMENT = "propDef";
    /**
     * Name of the wrapper element for a list of PropDefs; PropSheetDefVCHelper looks a def's
     * PropDefs up under it.
     */
    public static final String PROP_DEFS_ELEMENT = "propDefs";
    /**
     * Wrapper around the allowedValue children; toXML always writes it, even with no values, and
     * toObject reads through it.
     */
    public static final String ALLOWED_VALUES_ELEMENT = "allowedValues";
    public static final String ALLOWED_VALUE_ELEMENT = "allowedValue";

    // XML attribute names
    public static final String ID_ATTRIBUTE = "id";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String PLACEHOLDER_ATTRIBUTE = "placeholder";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String LABEL_ATTRIBUTE = "label";
    public static final String DEFAULT_VALUE_ATTRIBUTE = "defaultValue";
    public static final String DEFAULT_LABEL_ATTRIBUTE = "defaultLabel";
    public static final String LONG_DEFAULT_VALUE_ATTRIBUTE = "longDefaultValue";
    public static final String LONG_DEFAULT_LABEL_ATTRIBUTE = "longDefaultLabel";
    public static final String PATTERN_ATTRIBUTE = "pattern";
    public static final String REQUIRED_ATTRIBUTE = "required";
    public static final String HIDDEN_ATTRIBUTE = "hidden";
    public static final String ALLOWED_PROP_SHEET_DEF_ID = "allowedPropSheetDefId";
    public static final String VALUE_ATTRIBUTE = "value";

    /**
     * @see XMLVCHelper#toObject(Element)
     */
    @Override
    public PropDef toObject(Element element) {
        // A new PropDef is made on each call, and its fields are filled directly rather than
        // through setters.
        PropDef propDef = new PropDef();

        propDef.id = getUUIDAttribute(element, ID_ATTRIBUTE);
        propDef.name = getNullableStringAttribute(element, NAME_ATTRIBUTE);
        propDef.description = getNullableStringAttribute(element, DESCRIPTION_ATTRIBUTE);
        propDef.placeholder = getNullableStringAttribute(element, PLACEHOLDER_ATTRIBUTE);
        propDef.typeName = getNullableStringAttribute(element, TYPE_ATTRIBUTE);
        propDef.label = getNullableStringAttribute(element, LABEL_ATTRIBUTE);
        propDef.defaultValue = getNullableStringAttribute(element, DEFAULT_VALUE_ATTRIBUTE);
        propDef.defaultLabel = getNullableStringAttribute(element, DEFAULT_LABEL_ATTRIBUTE);
        propDef.longDefaultValue = getNullableStringAttribute(element, LONG_DEFAULT_VALUE_ATTRIBUTE);
        propDef.longDefaultLabel = getNullableStringAttribute(element, LONG_DEFAULT_LABEL_ATTRIBUTE);
        propDef.pattern = getNullableStringAttribute(element, PATTERN_ATTRIBUTE);
        // Boolean.valueOf is true only for the text true in any case, so a missing or different
        // value reads as false.
        propDef.required = Boolean.valueOf(element.getAttribute(REQUIRED_ATTRIBUTE));
        propDef.hidden = Boolean.valueOf(element.getAttribute(HIDDEN_ATTRIBUTE));
        // Absent when toXML had no reference, because that attribute is written only for a
        // non-null value.
        propDef.allowedPropSheetDefReference = getUUIDAttribute(element, ALLOWED_PROP_SHEET_DEF_ID);

        // Child order becomes the order of allowedValues, so a round trip keeps the list order;
        // any child element counts whatever its name, and each value is linked to this new
        // PropDef.
        for (Element allowedValueElement : getChildElements(element, ALLOWED_VALUES_ELEMENT)) {
            propDef.allowedValues.add(new PropDefAllowedValue(propDef,
                    getNullableStringAttribute(allowedValueElement, VALUE_ATTRIBUTE),
                    getNullableStringAttribute(allowedValueElement, LABEL_ATTRIBUTE)));
        }

        return propDef;
    }

    /**
     * @see XMLVCHelper#toXML(Object, Document)
     */
    @Override
    public Element toXML(PropDef propDef, Document document) {
        Element element = document.createElement(getObjectElementName());

        // Needs a non-null id, since getId() is turned into text here.
        element.setAttribute(ID_ATTRIBUTE, propDef.getId().toString());
        element.setAttribute(NAME_ATTRIBUTE, propDef.name);
        element.setAttribute(DESCRIPTION_ATTRIBUTE, propDef.description);
        element.setAttribute(PLACEHOLDER_ATTRIBUTE, propDef.placeholder);
        element.setAttribute(TYPE_ATTRIBUTE, propDef.typeName);
        element.setAttribute(LABEL_ATTRIBUTE, propDef.label);
        element.setAttribute(DEFAULT_VALUE_ATTRIBUTE, propDef.defaultValue);
        element.setAttribute(DEFAULT_LABEL_ATTRIBUTE, propDef.defaultLabel);
        element.setAttribute(LONG_DEFAULT_VALUE_ATTRIBUTE, propDef.longDefaultValue);
        element.setAttribute(LONG_DEFAULT_LABEL_ATTRIBUTE, propDef.longDefaultLabel);
        element.setAttribute(PATTERN_ATTRIBUTE, propDef.pattern);
        // Written as true or false, which toObject reads back with Boolean.valueOf.
        element.setAttribute(REQUIRED_ATTRIBUTE, String.valueOf(propDef.required));
        element.setAttribute(HIDDEN_ATTRIBUTE, String.valueOf(propDef.hidden));
        if (propDef.allowedPropSheetDefReference != null) {
            element.setAttribute(ALLOWED_PROP_SHEET_DEF_ID, propDef.allowedPropSheetDefReference.toString());
        }

        // Values are written in list order, so a list [a, b] gives an allowedValues element whose
        // first child holds a and whose second holds b, and toObject reads them back in that
        // order.
        Element allowedValuesElement = document.createElement(ALLOWED_VALUES_ELEMENT);
        for (PropDefAllowedValue allowedValue : propDef.allowedValues) {
            Element allowedValueElement = document.createElement(ALLOWED_VALUE_ELEMENT);
            allowedValueElement.setAttribute(VALUE_ATTRIBUTE, allowedValue.getValue());
            allowedValueElement.setAttribute(LABEL_ATTRIBUTE, allowedValue.getLabel());
            allowedValuesElement.appendChild(allowedValueElement);
        }
        element.appendChild(allowedValuesElement);

        return element;
    }

    @Override
    public String getObjectElementName() {
        return PROP_DEF_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PROP_DEFS_ELEMENT;
    }

    @Override
    public Class<PropDef> getPersistentClass() {
        return PropDef.class;
    }

    /**
     * @return the child elements of the first child of the given name; none when it is absent.
     */
    public static List<Element> getChildElements(Element parent, String collectionName) {
        // Only the first child named collectionName is read; text, whitespace and comment nodes
        // under it are skipped, and the names of its child elements are not checked.
        List<Element> result = new ArrayList<Element>();
        Element collection = DOMUtils.getFirstChild(parent, collectionName);
        // A missing collection yields an empty list rather than null, so callers can loop over the
        // result without a check.
        if (collection != null) {
            for (Node node = collection.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }
}
