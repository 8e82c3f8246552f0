/* Stand-in for the maker's web library (not served by any registry): only the members this project calls. */
package com.torrotix.commons.webext.util;

import java.util.Iterator;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of the REST resources: turns objects into JSON through the getXxxJSON methods that
 * subclasses override.
 */
public abstract class AbstractResource<T> {

    public AbstractResource() {
        super();
    }

    public JSONObject toJSON(T object) throws Exception {
        return toJSON(object, JSONOutputType.BASIC);
    }

    /**
     * ALL is the basic JSON with every key of the linked and the extended JSON added.
     * @return null for a null object
     */
    public JSONObject toJSON(T object, JSONOutputType type) throws Exception {
        if (object == null) {
            return null;
        }
        if (type == JSONOutputType.EXPORT) {
            return getExportJSON(object);
        }
        JSONObject result = getBasicJSON(object);
        if (type == JSONOutputType.ALL) {
            copyKeys(getLinkedJSON(object), result);
            copyKeys(getExtendedJSON(object), result);
        }
        return result;
    }

    public JSONArray toJSON(List<T> objects, JSONOutputType type) throws Exception {
        JSONArray result = new JSONArray();
        for (T object : objects) {
            result.put(toJSON(object, type));
        }
        return result;
    }

    protected JSONObject getBasicJSON(T object) throws Exception {
        return new JSONObject();
    }

    protected JSONObject getLinkedJSON(T object) throws Exception {
        return new JSONObject();
    }

    protected JSONObject getExtendedJSON(T object) throws Exception {
        return new JSONObject();
    }

    protected JSONObject getExportJSON(T object) throws Exception {
        return getBasicJSON(object);
    }

    private static void copyKeys(JSONObject from, JSONObject to) throws Exception {
        Iterator<?> keys = from.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            to.put(key, from.get(key));
        }
    }
}
