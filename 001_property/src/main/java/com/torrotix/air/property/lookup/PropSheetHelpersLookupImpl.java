/*
 * Production provider. The holder class builds the HttpPropInfoHelper on the first
 * getHttpPropInfoHelper call, and class initialization makes that happen once. Every caller then
 * gets the same helper.
 */
package com.torrotix.air.property.lookup;

import com.torrotix.air.property.prop_def.http.HttpPropInfoHelper;

public class PropSheetHelpersLookupImpl implements PropSheetHelpersLookupProvider {

    private static class HttpPropInfoHelperInit {
        private static final HttpPropInfoHelper HELPER = new HttpPropInfoHelper();
    }

    public void setup() throws Exception {

    }

    public void tearDown() {

    }

    public HttpPropInfoHelper getHttpPropInfoHelper() {
        return HttpPropInfoHelperInit.HELPER;
    }
}
