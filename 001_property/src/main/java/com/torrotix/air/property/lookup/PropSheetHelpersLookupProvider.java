/*
 * Supplies the helpers, with setup and tearDown hooks around a provider's use.
 */
package com.torrotix.air.property.lookup;

import com.torrotix.air.property.prop_def.http.HttpPropInfoHelper;

public interface PropSheetHelpersLookupProvider {
    public void setup() throws Exception;
    public void tearDown();

    public HttpPropInfoHelper getHttpPropInfoHelper();
}
