/*
 * Test provider that returns a Mockito mock in place of the real helper. The constructor calls
 * Mockito.mock directly, so each provider instance has its own mock. Unstubbed methods return
 * Mockito's default values.
 */
package com.torrotix.air.property.lookup;

import com.torrotix.air.property.prop_def.http.HttpPropInfoHelper;

import org.mockito.Mock;
import org.mockito.Mockito;

public class PropSheetHelpersLookupMocks implements PropSheetHelpersLookupProvider {
    @Mock
    private HttpPropInfoHelper mockHttpPropInfoHelper;

    public PropSheetHelpersLookupMocks() {
        mockHttpPropInfoHelper = Mockito.mock(HttpPropInfoHelper.class);
    }



    public void setup() throws Exception {

    }

    public void tearDown() {

    }

    public HttpPropInfoHelper getHttpPropInfoHelper() {
        return mockHttpPropInfoHelper;
    }
}
