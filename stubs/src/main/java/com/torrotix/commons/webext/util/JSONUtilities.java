/* Stand-in for the maker's web library (not served by any registry): only the members this project calls. */
package com.torrotix.commons.webext.util;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Null-tolerant reads from JSON objects.
 */
public class JSONUtilities {

    private JSONUtilities() {
    }

    /**
     * @return the value as a string, or null when the key is missing or JSON null
     */
    public static String getStringFromJsonObject(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        return json.opt(key).toString();
    }

    /**
     * @return the array, or null when the key is missing, JSON null or not an array
     */
    public static JSONArray getJsonArrayFromJsonObject(JSONObject json, String key) {
        return json.optJSONArray(key);
    }
}
