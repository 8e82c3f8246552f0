package com.torrotix.air.property.lookup;

import com.torrotix.air.property.prop_def.http.HttpPropInfoHelper;

/**
 * Controlled access point for the prop sheet helper objects.
 */
public class PropSheetHelpersLookup {

    /**
     * A PropSheetHelpersLookupProvider indirection that allows substitution for testing.
     * Should never be null.
     */
    private static PropSheetHelpersLookupProvider propSheetHelpersLookupProvider = new PropSheetHelpersLookupImpl();

    /**
     * Set the lookup type.  When set to {@link PropSheetHelpersLookupType#UnitTest} then mocks
     * will be used instead of real implementations.  The appropriate setup()
     * and tearDown() calls will be made on the underlying provider(s).  Mocked
     * types should be added to the Mocks class.
     *
     * @param type To be set.
     */
    public static synchronized void setType(PropSheetHelpersLookupType type) {
        // Must tear down the currently set provider before bringing the new one
        // up.  Otherwise it is impossible to know which services are setup and
        // which are not.
        if (propSheetHelpersLookupProvider != null) {
            // Tearing down first means at most one provider is ever set up at a time. If teardown
            // fails, the old provider stays installed and no new one is created.
            try {
                propSheetHelpersLookupProvider.tearDown();
            }
            catch (Exception ex) {
                throw new RuntimeException("Failed to tear down previous provider.", ex);
            }
        }

        // Create the appropriate provider.
        switch (type) {
            // A type with no case here would leave the old, torn-down provider in place and then
            // call setup on it again.
            case Production:
                propSheetHelpersLookupProvider = new PropSheetHelpersLookupImpl();
                break;
            case UnitTest:
                propSheetHelpersLookupProvider = new PropSheetHelpersLookupMocks();
                break;
        }

        // Set it up.
        try {
            // If setup fails, the new provider stays installed even though setup did not finish.
            propSheetHelpersLookupProvider.setup();
        }
        catch (Exception ex) {
            throw new RuntimeException("Failed to setup provider. ", ex);
        }
    }

    /**
     * Not synchronized, so a call made while setType is running may get the previous provider.
     */
    public static HttpPropInfoHelper getHttpPropInfoHelper() {
        return propSheetHelpersLookupProvider.getHttpPropInfoHelper();
    }


}
