package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * JSON of a PropValue: the basic form shows a secure value masked, the export form carries the
 * raw (encrypted) value so an import can restore it.
 */
public class PropValueResource extends AbstractResource<PropValue> {
    private static PropValueResource instance = new PropValueResource();

    public static PropValueResource getInstance() {
        return instance;
    }

    @Override
    protected JSONObject getBasicJSON(PropValue propValue) throws Exception {
        return toJSONWithValue(propValue, propValue.getSafeValue());
    }

    @Override
    protected JSONObject getExportJSON(PropValue propValue) throws Exception {
        // setValue leaves text that is already encrypted unchanged, so feeding this value back
        // stores it as it is.
        return toJSONWithValue(propValue, propValue.getRawValue());
    }

    /**
     * Sets what the JSON holds of secure, value and label. A masked value on a secure value is
     * not taken.
     */
    public void setValuesFromJSON(PropValue propValue, JSONObject json) throws JSONException {
        // secure is applied before value, so a value in the same JSON is stored under the new
        // setting and checked against it.
        if (json.has("secure")) {
            propValue.setSecure(json.getBoolean("secure"));
        }
        if (json.has("value")) {
            String value = JSONUtilities.getStringFromJsonObject(json, "value");
            // A non-secure value takes the mask text as an ordinary value.
            if (!(propValue.isSecure() && PropDef.SECURE_MASK_VALUE.equals(value))) {
                propValue.setValue(value);
            }
        }
        if (json.has("label")) {
            propValue.setLabel(JSONUtilities.getStringFromJsonObject(json, "label"));
        }
    }

    private JSONObject toJSONWithValue(PropValue propValue, String value) throws JSONException {
        JSONObject result = new JSONObject();

        result.put("name", propValue.getName());
        result.put("value", value);
        result.put("secure", propValue.isSecure());
        result.put("label", propValue.getLabel());

        return result;
    }
}
