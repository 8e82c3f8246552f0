/*
 * Selects whether the lookup installs real helpers or Mockito mocks.
 */
package com.torrotix.air.property.lookup;

public enum PropSheetHelpersLookupType {
    Production, UnitTest
}
