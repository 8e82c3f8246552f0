package com.torrotix.air.property.web.param;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.DefaultPropSheetResolver;
import com.torrotix.air.property.prop_sheet.PropSheet;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response.Status;

/**
 * A PropSheet named in a request path: a sheet id, or the handle string of a versioned sheet.
 * The sheet is resolved on the first getValue() and kept.
 */
public class PropSheetParam {
    private final String reference;
    /**
     * Stays null until the first successful getValue(); after that it is reused without another
     * lookup.
     */
    private PropSheet propSheet;

    /**
     * Built by Jersey from the (decoded) path segment.
     */
    public PropSheetParam(String reference) {
        this.reference = reference;
    }

    /**
     * reference stays null, and getValue() never resolves because the sheet is already set.
     */
    public PropSheetParam(PropSheet propSheet) {
        this.reference = null;
        this.propSheet = propSheet;
    }

    /**
     * @return the sheet.
     * @throws WebApplicationException with 404 when there is no such sheet, or with 403 and the
     * TranslatableException as its cause when a read interceptor refuses it.
     */
    public PropSheet getValue() {
        if (propSheet == null) {
            try {
                // Resolution repeats on each call while nothing has been found, so a 403 or 404 is
                // raised again on the next call.
                propSheet = new DefaultPropSheetResolver().resolveReference(reference);
            }
            catch (TranslatableException e) {
                throw new WebApplicationException(e, Status.FORBIDDEN);
            }

            if (propSheet == null) {
                throw new WebApplicationException(Status.NOT_FOUND);
            }
        }

        return propSheet;
    }
}
