/* Stand-in for the maker's commons library (not served by any registry): only the members this project calls. */
package com.torrotix.commons.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers.
 */
public class DOMUtils {

    private DOMUtils() {
    }

    /**
     * @return the first child element of parent with the given tag name, or null when there is
     * none or parent is null
     */
    public static Element getFirstChild(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && ((Element) child).getTagName().equals(name)) {
                return (Element) child;
            }
        }
        return null;
    }
}
