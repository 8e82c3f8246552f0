/*
 * Serves property sheets over REST under "propSheet". It reads a sheet as JSON, creates, updates
 * and deletes single values, replaces all values from JSON or from properties-format text, and
 * compares two sheets. Each endpoint first resolves the sheet through PropSheetParam and runs the
 * read interceptor. Endpoints that change data also run the write interceptor, then send 409
 * Conflict for a versioned sheet when the client's "version" header is behind. Value serialization
 * is done by PropValueResource. The import helpers replace a sheet's direct values with exported
 * JSON.
 */
package com.torrotix.air.property.web.rest;

import com.sun.jersey.api.client.ClientResponse.Status;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.param.PropSheetParam;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path(value = "propSheet")
public class PropSheetResource extends AbstractResource<PropSheet> {
    /**
     * Key suffix that carries the display label of an HTTP-based value. It is submitted as
     * "<name>/HTTP_SELECT_LABEL", or with the sheet name in front in the template variant.
     */
    public static final String HTTP_SELECT_LABEL = "HTTP_SELECT_LABEL";

    
    private static PropSheetResource instance = new PropSheetResource();
    
    public static PropSheetResource getInstance() {
        return instance;
    }
    
    @Override
    protected JSONObject getBasicJSON(PropSheet propSheet) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("id", propSheet.getId());
        result.put("name", propSheet.getName());
        
        // Only versioned sheets get path, version, count and commit fields. Unversioned sheets
        // carry just "versioned": false.
        if (propSheet.isVersioned()) {
            result.put("path", propSheet.getPersistenceData().getPath());
            result.put("version", propSheet.getPersistenceData().getRelativeVersion());
            result.put("versionCount", propSheet.getPersistenceData().getVersionCount());
            result.put("commit", propSheet.getPersistenceData().getCommit());
            result.put("versioned", true);
        }
        else {
            result.put("versioned", false);
        }
        
        return result;
    }
    
    @Override
    protected JSONObject getLinkedJSON(PropSheet propSheet) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("propSheetDef", PropSheetDefResource.getInstance()
                .toJSON(propSheet.getPropSheetDef()));
        
        return result;
    }
    
    @Override
    protected JSONObject getExtendedJSON(PropSheet propSheet) throws Exception {
        JSONObject result = new JSONObject();
        
        // Calls the REST method directly with a fresh param around the sheet. The read interceptor
        // therefore runs again, and each value is tagged with its "inherited" flag.
        result.put("properties", 
                getPropSheetPropValues(new PropSheetParam(propSheet)));
        
        return result;
    }

    @Override
    protected JSONObject getExportJSON(PropSheet propSheet) throws Exception {
        JSONObject result = new JSONObject();

        result.put("name", propSheet.getName());
        // Only direct values are exported, so inherited values are not written into the export.
        result.put("properties", PropValueResource.getInstance()
                .toJSON(propSheet.getDirectPropValueList(),
                        JSONOutputType.EXPORT));

        return result;
    }
    
    @GET
    @Path("/{propSheet}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getPropSheet(@PathParam("propSheet") PropSheetParam propSheetParam) throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        return toJSON(propSheet, JSONOutputType.ALL);
    }
    
    @PUT
    @Path("{propSheet}/propValues")
    @Produces(MediaType.APPLICATION_JSON)
    public Response createPropValue(@PathParam("propSheet") PropSheetParam propSheetParam,
                                    @HeaderParam("version") int version,
                                    String input) throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        // The read check comes before the write check, and both run before the version check, so a
        // user without access never learns whether the version matched.
        assertRead(propSheet);
        assertModifiable(propSheet);

        Response response;
        // A missing primitive int header becomes 0 in JAX-RS. For a versioned sheet with
        // versionCount 5, a header of 4 or a missing header gives 409, while 5 or more proceeds.
        // Unversioned sheets always pass.
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            
            response = Response.ok(createPropValue(propSheetParam, submittedJson)).build();
        }

        return response;
    }
    
    /**
     * Programmatic entry point that does no interceptor or version check, so callers must do those
     * first. The name is trimmed, and the value starts empty until setValuesFromJSON fills it from
     * the JSON.
     */
    public JSONObject createPropValue(PropSheetParam propSheetParam, JSONObject submittedJson) throws Exception {
        PropSheet propSheet = propSheetParam.getValue();

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        name = name.trim();
        PropValue propValue = new PropValue(name, "");
        // The value is attached to the sheet before its fields are set from the submitted JSON.
        propSheet.addPropValue(propValue);

        PropValueResource.getInstance().setValuesFromJSON(propValue, submittedJson);
        return PropValueResource.getInstance().toJSON(propValue);
    }
    
    @GET
    @Path("/{propSheet}/propValues")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getPropSheetPropValues(@PathParam("propSheet") PropSheetParam propSheetParam) throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);

        JSONArray result = new JSONArray();
        List<PropValue> directPropValueList = propSheet.getDirectPropValueList();
        // getPropValueList includes inherited values. A value counts as inherited when it is not
        // in the sheet's own direct list, which is checked with equals through contains.
        for (PropValue propValue : propSheet.getPropValueList()) {
            JSONObject propValueJson = PropValueResource.getInstance()
                    .toJSON(propValue);
            if (directPropValueList.contains(propValue)) {
                propValueJson.put("inherited", false);
            }
            else {
                propValueJson.put("inherited", true);
            }
            result.put(propValueJson);
        }
        return result;
    }
    
    
    @GET
    @Path("{propSheet}/compare/{otherPropSheet}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray comparePropSheetPropValues(@PathParam("propSheet") PropSheetParam propSheetParam,
                                                              @PathParam("otherPropSheet") PropSheetParam otherPropSheetParam) throws Exception {

        PropSheet propSheet = null;
        try {
            propSheet = propSheetParam.getValue();
        }
        catch (WebApplicationException e) {
            // only a missing privilege is rethrown; other lookup failures leave the sheet null
            if (e.getCause() instanceof TranslatableException) {
                String excMessage = e.getMessage();
                if (excMessage != null && excMessage.contains("User lacks privilege")) {
                    // The check relies on the exception's message text. On a match the original
                    // exception is wrapped in a new WebApplicationException and rethrown.
                    throw new WebApplicationException(e);
                }
            }
        }
        PropSheet otherPropSheet = null;
        try {
            otherPropSheet = otherPropSheetParam.getValue();
        }
        catch (WebApplicationException e) {
            if (e.getCause() instanceof TranslatableException) {
                String excMessage = e.getMessage();
                if (excMessage != null && excMessage.contains("User lacks privilege")) {
                    throw new WebApplicationException(e);
                }
            }
        }
        // assertRead skips null, so a side that failed to resolve is compared as an empty sheet.
        assertRead(propSheet);
        assertRead(otherPropSheet);

        JSONArray result = new JSONArray();
        
        // Builds the union of names from both sheets without duplicates. Each contains call is a
        // linear scan, so the cost grows with the product of the two sizes.
        List<String> allPropertyNames = new ArrayList<String>();
        if (propSheet != null) {
            for (PropValue propValue : propSheet.getPropValueList()) {
                allPropertyNames.add(propValue.getName());
            }
        }
        if (otherPropSheet != null) {
            for (PropValue propValue : otherPropSheet.getPropValueList()) {
                if (!allPropertyNames.contains(propValue.getName())){
                    allPropertyNames.add(propValue.getName());
                }
            }
        }
        
        // Natural String order is case-sensitive, so "Port" sorts before "host".
        Collections.sort(allPropertyNames);
        

        for (String propertyName : allPropertyNames) {

            String value = propSheet == null ? null : propSheet.getPropValue(propertyName);
            String otherPropValue = otherPropSheet == null ? null : otherPropSheet.getPropValue(propertyName);

            
            // StringUtils.equals treats two nulls as equal, so a name missing from both sides is
            // skipped. A name present in only one sheet differs from null and is reported. For
            // example, "port"="80" against a sheet without "port" is listed.
            if (!StringUtils.equals(value, otherPropValue)) {
                JSONObject propertyJson = new JSONObject();
                propertyJson.put("name", propertyName);

                // "value" and "otherValue" are added only for sheets that resolved, so a failed
                // side leaves its key out.
                if (propSheet != null) {
                    propertyJson.put("value", PropValueResource.getInstance().toJSON(propSheet.getPropValueObject(propertyName)));
                }
                if (otherPropSheet != null) {
                    propertyJson.put("otherValue", PropValueResource.getInstance().toJSON(otherPropSheet.getPropValueObject(propertyName)));
                }

                result.put(propertyJson);
            }
        }

        return result;
    }
    
    
    /**
     * Not an endpoint. It runs no interceptor, covers inherited values as well, and uses BASIC
     * output without the "inherited" flag.
     */
    public JSONArray getPropValues(PropSheet propSheet) throws Exception {
        JSONArray result = new JSONArray();
        
        for (PropValue propValue : propSheet.getPropValueList()) {
            result.put(PropValueResource.getInstance().toJSON(propValue,
                    JSONOutputType.BASIC));
        }
        
        return result;
    }
    
    @PUT
    @Path("{propSheet}/propValues/{propName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updatePropValue(@PathParam("propSheet") PropSheetParam propSheetParam,
                                    @PathParam("propName") String propName,
                                    @HeaderParam("version") int version, String input) throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);
        assertModifiable(propSheet);
        
        Response response;
        if(!isCurrentVersion(propSheet, version)) {
            response = Response.status(Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            
            response = Response.ok(updatePropValue(propSheetParam, propName, submittedJson)).build();
        }

        
        return response;
    }
    
    /**
     * Programmatic update with no interceptor or version check. It throws a TranslatableException
     * naming the property when the sheet has no value by that name.
     */
    public JSONObject updatePropValue(PropSheetParam propSheetParam, String propName, JSONObject submittedJson) throws UIException, Exception {
        PropSheet propSheet = propSheetParam.getValue();

        PropValue propValue = propSheet.getPropValueObject(propName);
        if (propValue == null) {
            throw new TranslatableException("No property value named '%s' was found to update.", propName);
        }
        
        PropValueResource.getInstance().setValuesFromJSON(propValue, submittedJson);
        return PropValueResource.getInstance().toJSON(propValue);
    }
    
    
    
    
    @PUT
    @Path("/{propSheet}/allPropValues")
    public Response updateAllPropValues(@PathParam("propSheet") PropSheetParam propSheetParam,
                                        @HeaderParam("version") int version,
                                        String input) throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);
        assertModifiable(propSheet);

        Response response;
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);

            // Goes through the same path as programmatic callers, so a sheet with a definition
            // takes only the defined names from the JSON.
            setPropSheetValuesFromJson(propSheet, submittedJson);
            
            response = Response.status(Status.OK).build();
        }

        return response;
    }
    
    /**
     * Reads keys prefixed by the sheet's own name, not the definition's. For a sheet "db" and a
     * definition property "port", it reads "db/port", falling back to the definition's default
     * when that lookup gives null, and for HTTP-based types it reads the label from
     * "db/port/HTTP_SELECT_LABEL". A null template changes nothing.
     */
    public void setTemplateBasedPropSheetValuesFromJson(PropSheet propSheet,
            PropSheetDef templatePropSheetDef, JSONObject submittedJson) {
        String templatePropSheetName = propSheet.getName();
        if (templatePropSheetDef != null) {
            for (PropDef propDef : templatePropSheetDef.getPropDefList()) {
                String propName = propDef.getName();
                String value = JSONUtilities.getStringFromJsonObject(submittedJson, templatePropSheetName + "/" + propName);
                if (value == null) {
                    value = propDef.getDefaultValue();
                }
                PropValue propValue = propSheet.setPropValue(propName, value);
                if (propDef.getType().isHttpBased()) {
                    String httpSelectLabel = JSONUtilities
                            .getStringFromJsonObject(submittedJson,
                                    templatePropSheetName + "/" + propName + "/"
                                            + HTTP_SELECT_LABEL);
                    propValue.setLabel(httpSelectLabel);
                }
            }
        }
    }
    
    public void setPropSheetValuesFromJson(PropSheet propSheet,
            JSONObject submittedJson) {
        PropSheetDef propSheetDef = propSheet.getPropSheetDef();
        // With a definition, only names the definition lists are written, and keys outside it in
        // the JSON are ignored. No default is applied here, unlike the template variant.
        if (propSheetDef != null) {
            for (PropDef propDef : propSheetDef.getPropDefList()) {
                String name = propDef.getName();
                String value = JSONUtilities.getStringFromJsonObject(submittedJson, name);
                PropValue propValue = propSheet.setPropValue(name, value);
                // Labels are stored only for HTTP-based types in this branch.
                if (propDef.getType().isHttpBased()) {
                    String httpSelectLabel = JSONUtilities
                            .getStringFromJsonObject(submittedJson,
                                    name + "/"
                                            + HTTP_SELECT_LABEL);
                    propValue.setLabel(httpSelectLabel);
                }
            }
        }
        else {
            // Without a definition, every JSON key becomes a property, and a label lookup is made
            // for each key whatever its type.
            Iterator<?> keys = submittedJson.keys();
            while (keys.hasNext()) {
                String name = (String)keys.next();
                String value = JSONUtilities.getStringFromJsonObject(submittedJson, name);
                PropValue propValue = propSheet.setPropValue(name, value);
                String httpSelectLabel = JSONUtilities
                        .getStringFromJsonObject(submittedJson, name + "/"
                                + HTTP_SELECT_LABEL);
                propValue.setLabel(httpSelectLabel);
            }
        }
    }
    
    @PUT
    @Path("/{propSheet}/allPropValuesFromBatch")
    public Response updateAllPropValuesFromBatch(@PathParam("propSheet") PropSheetParam propSheetParam,
                                                 @HeaderParam("version") int version,
                                                 String input) throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);
        assertModifiable(propSheet);
        
        Response response;
        if(!isCurrentVersion(propSheet, version)) {
            response = Response.status(Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            
            // "properties" holds java.util.Properties text, meaning key=value lines, "#" comments
            // and backslash line continuations, which Properties.load parses.
            String batchContent = JSONUtilities.getStringFromJsonObject(submittedJson, "properties");
            
            Properties properties = new Properties();
            properties.load(IO.reader(batchContent));
            
            PropSheetDef propSheetDef = propSheet.getPropSheetDef();
            
            if (propSheetDef != null) {
                // with Prop Sheet Def
                // Iterate Prop Sheet Def
                // Overwrite Props from Input File
                  for (PropDef propDef : propSheetDef.getPropDefList()) {
                      String name = propDef.getName();
                      // A defined name absent from the batch gives null, which clears the value as
                      // the JSON path does.
                      String value = properties.getProperty(name);
                      
                      // The raw defined name is used for the batch lookup, and only the name
                      // stored afterwards is sanitized.
                      name = sanitizePropNames(name);
                      if (value != null) {
                          value = sanitizePropValues(value);
                      }
                    
                      propSheet.setPropValue(name, value);
              }
            }
            else {
                // without prop sheet def
                // Iterate existing props
                // remove if not in sent list
                // Iterate sent list
                // Add/Overwrite with new     
                for (PropValue propValue : propSheet.getPropValueList()) {
                      // Existing values whose raw names are missing from the batch are removed
                      // before any batch entry is written, so the sheet ends up holding exactly
                      // the batch's names.
                      if (!properties.containsKey(propValue.getName())) {
                          propSheet.removePropValue(propValue);
                      }
                }
                Enumeration<?> e = properties.propertyNames();
                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    String value = properties.getProperty(name);
                    
                    // Names lose newlines, carriage returns, tabs and form feeds, while values
                    // lose only form feeds. For example, the name "a\tb" is stored as "ab".
                    name = sanitizePropNames(name);
                    value = sanitizePropValues(value);                   
                    
                    propSheet.setPropValue(name, value);
                }
         
            }
            
            
            response = Response.status(Status.OK).build();
        }

        return response;
    }
    
    @DELETE
    @Path("/{propSheet}/propValues/{propName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deletePropValue(@PathParam("propSheet") PropSheetParam propSheetParam, 
                                    @PathParam("propName") String propName,
                                    @HeaderParam("version") int version) throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);
        assertModifiable(propSheet);
        
        Response response;
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(Status.CONFLICT).build();
        }
        else {
            PropValue propValue = propSheet.getPropValueObject(propName);
            propSheet.removePropValue(propValue);
            response = Response.status(Status.OK).build();
        }
        
        return response;
    }
    
    @Deprecated
    public void importProperties(PropSheet propSheet, JSONArray propJson, boolean isUpgrade) throws Exception {
        // The isUpgrade flag is ignored.
        importProperties(propSheet, propJson);
    }

    public void importProperties(PropSheet propSheet, JSONArray propJson) throws Exception {
        importProperties(propSheet, propJson, new ArrayList<String>());
    }

    @Deprecated
    public void importProperties(PropSheet propSheet, JSONArray propJson, boolean isUpgrade, List<String> excludes) throws Exception {
        importProperties(propSheet, propJson, excludes);
    }

    /**
     * Works in two phases. First it removes every direct value whose name is not excluded, then it
     * adds each JSON entry whose name is not excluded. Inherited values are never touched. With
     * excludes ["password"], the current password stays and an imported password entry is skipped.
     */
    public void importProperties(PropSheet propSheet, JSONArray propJson, List<String> excludes) throws Exception {
        
        for (PropValue propVal : propSheet.getDirectPropValueList()) {
            if (!excludes.contains(propVal.getName())) {
                propSheet.removePropValue(propVal);
            }
        }
        
        for (int i = 0; i < propJson.length(); i++) {
            JSONObject prop = propJson.getJSONObject(i);
            String propName = JSONUtilities.getStringFromJsonObject(prop, "name");
            if (!excludes.contains(propName)) {
                // The value's fields are filled from the entry before it is attached to the sheet.
                PropValue propValue = new PropValue(propName, "");
                PropValueResource.getInstance().setValuesFromJSON(propValue, prop);
                propSheet.addPropValue(propValue);
            }
        }
    }

    @Deprecated
    public void importPropSheet(PropSheet sheet, JSONObject sheetJson, boolean isUpgrade) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(sheetJson, "name");
        JSONArray props = JSONUtilities.getJsonArrayFromJsonObject(sheetJson, "properties");
        
        sheet.setName(name);
        importProperties(sheet, props);
    }

    public void importPropSheet(PropSheet sheet, JSONObject sheetJson) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(sheetJson, "name");
        JSONArray props = JSONUtilities.getJsonArrayFromJsonObject(sheetJson, "properties");
        
        sheet.setName(name);
        importProperties(sheet, props);
    }
    
    private boolean isCurrentVersion(PropSheet propSheet, int version) {
        boolean result = true;
        PersistenceData persistenceData = propSheet.getPersistenceData();
        // A stale client is detected only when its version is lower than the stored count. Equal
        // or higher values pass, and unversioned sheets always pass.
        if (propSheet.isVersioned() && version < persistenceData
                .getVersionCount()) {
            result = false;
        }
        return result;
    }


    private String sanitizePropNames(String inputString) {
        // replaceAll takes a regex, but each pattern here is a single literal control character,
        // so it matches only that character.
        inputString = inputString.replaceAll("\n", "");
        inputString = inputString.replaceAll("\r", "");
        inputString = inputString.replaceAll("\t", "");
        inputString = inputString.replaceAll("\f", "");
        return inputString;
    }

    private String sanitizePropValues(String inputString) {
        inputString = inputString.replaceAll("\f", "");
        return inputString;
    }

    private void assertRead(PropSheet propSheet) {
        // The null guard lets the compare endpoint pass a sheet that failed to resolve.
        if (propSheet != null) {
            InterceptorRegistryLookup.getInterceptorRegistry()
                    .interceptRead(propSheet);
        }
    }

    private void assertModifiable(PropSheet propSheet) {
        // Write access is checked through the interceptor registry. Any refusal comes from the
        // interceptor itself, because this method returns nothing.
        if (propSheet != null) {
            InterceptorRegistryLookup.getInterceptorRegistry()
                    .interceptWrite(propSheet);
        }
    }
}
