package com.torrotix.air.property.prop_value;

import com.torrotix.air.vc.xml.XMLVCHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts a PropValue to and from its XML element. The raw value is written, so a secure value
 * stays encrypted in the store; an absent value attribute reads back as null, not "".
 */
public class PropValueVCHelper extends XMLVCHelper<PropValue> {

    // XML element names
    public static final String PROP_VALUE_ELEMENT = "propValue";
    public static final String PROP_VALUES_ELEMENT = "propValues";

    // XML attribute names
    public static final String NAME_ATTRIBUTE = "name";
    public static final String VALUE_ATTRIBUTE = "value";
    public static final String SECURE_ATTRIBUTE = "secure";
    public static final String LABEL_ATTRIBUTE = "label";

    /**
     * @see XMLVCHelper#toObject(Element)
     */
    @Override
    public PropValue toObject(Element element) {
        PropValue propValue = new PropValue();
        // A missing name attribute reads as the empty string, not null.
        propValue.name = element.getAttribute(NAME_ATTRIBUTE);
        if (element.hasAttribute(VALUE_ATTRIBUTE)) {
            // Fields are set directly rather than through the setters, so the raw text is neither
            // re-encrypted nor decrypted and no sheet is marked dirty.
            propValue.value = element.getAttribute(VALUE_ATTRIBUTE);
        }
        // Boolean.valueOf is true only for "true" in any case, so a missing or different attribute
        // reads as not secure.
        propValue.secure = Boolean.valueOf(element.getAttribute(SECURE_ATTRIBUTE));
        if (element.hasAttribute(LABEL_ATTRIBUTE)) {
            propValue.label = element.getAttribute(LABEL_ATTRIBUTE);
        }

        return propValue;
    }

    /**
     * @see XMLVCHelper#toXML(Object, Document)
     */
    @Override
    public Element toXML(PropValue propValue, Document document) {
        Element element = document.createElement(getObjectElementName());
        element.setAttribute(NAME_ATTRIBUTE, propValue.name);
        if (propValue.value != null) {
            element.setAttribute(VALUE_ATTRIBUTE, propValue.value);
        }
        // isSecure() writes "false" for a null flag, so the attribute is always present.
        element.setAttribute(SECURE_ATTRIBUTE, String.valueOf(propValue.isSecure()));
        if (propValue.label != null) {
            element.setAttribute(LABEL_ATTRIBUTE, propValue.label);
        }

        return element;
    }

    @Override
    public String getObjectElementName() {
        return PROP_VALUE_ELEMENT;
    }

    @Override
    public String getObjectCollectionElementName() {
        return PROP_VALUES_ELEMENT;
    }

    @Override
    public Class<PropValue> getPersistentClass() {
        return PropValue.class;
    }
}
