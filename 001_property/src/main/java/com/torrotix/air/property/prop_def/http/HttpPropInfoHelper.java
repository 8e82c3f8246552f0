package com.torrotix.air.property.prop_def.http;

/**
 * Helper for HTTP-based properties, handed out by PropSheetHelpersLookup.
 */
public class HttpPropInfoHelper {
}
