/* Stand-in for the maker's versioned store library (not served by any registry): only the members this project calls. */
package com.torrotix.air.vc;

import com.torrotix.air.vc.xml.XMLVCHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the XML helper for a persistent class or for a root element name.
 */
public class VCHelperRegistry {

    private final Map<Class<?>, XMLVCHelper<?>> byClass = new HashMap<Class<?>, XMLVCHelper<?>>();
    private final Map<String, XMLVCHelper<?>> byElementName = new HashMap<String, XMLVCHelper<?>>();

    public VCHelperRegistry() {
        super();
    }

    public void registerHelper(XMLVCHelper<?> helper) {
        byClass.put(helper.getPersistentClass(), helper);
        byElementName.put(helper.getObjectElementName(), helper);
    }

    /**
     * @return the helper registered for exactly this class, or null
     */
    public XMLVCHelper<?> getHelperForClass(Class<?> type) {
        return byClass.get(type);
    }

    /**
     * @return the helper whose object element has this name, or null
     */
    public XMLVCHelper<?> getHelperForElementName(String elementName) {
        return byElementName.get(elementName);
    }
}
