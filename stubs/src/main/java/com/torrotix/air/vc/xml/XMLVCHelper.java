/* Stand-in for the maker's versioned store library (not served by any registry): only the members this project calls. */
package com.torrotix.air.vc.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts one persistent class to and from XML elements.
 */
public abstract class XMLVCHelper<T> {

    public XMLVCHelper() {
        super();
    }

    public abstract T toObject(Element element);

    public abstract Element toXML(T object, Document document);

    public abstract String getObjectElementName();

    public abstract String getObjectCollectionElementName();

    public abstract Class<T> getPersistentClass();

    /**
     * @return the attribute as a UUID, or null when it is absent or empty
     */
    protected UUID getUUIDAttribute(Element element, String name) {
        String value = getNullableStringAttribute(element, name);
        return value == null ? null : UUID.fromString(value);
    }

    /**
     * @return the attribute, or null when it is absent or empty
     */
    protected String getNullableStringAttribute(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? null : value;
    }

    /**
     * @return a new list of the objects read from the children of collection named
     * {@link #getObjectElementName()}, in order; empty for a null collection
     */
    public List<T> toObjectList(Element collection) {
        List<T> result = new ArrayList<T>();
        if (collection == null) {
            return result;
        }
        for (Node child = collection.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && ((Element) child).getTagName().equals(getObjectElementName())) {
                result.add(toObject((Element) child));
            }
        }
        return result;
    }

    /**
     * @return an element named {@link #getObjectCollectionElementName()} holding each object's
     * element
     */
    public Element toXML(T[] objects, Document document) {
        Element result = document.createElement(getObjectCollectionElementName());
        for (T object : objects) {
            result.appendChild(toXML(object, document));
        }
        return result;
    }
}
