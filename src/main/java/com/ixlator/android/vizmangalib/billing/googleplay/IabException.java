package com.ixlator.android.vizmangalib.billing.googleplay;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 */

public class IabException extends Exception {
    /**
     * Holds the billing response code and message that caused this exception.
     */
    IabResult result;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }


    public IabException(IabResult result) {
        this(result, null);
    }


    /**
     * The exception message is taken from the result; every other constructor ends up here.
     */
    public IabException(IabResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
