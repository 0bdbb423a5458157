package com.quasanor.api;

/**
 * Simply generic object to show errors when procuring a Guide
 */
public class GuideException extends Exception {

    /**
     * Kept fixed so serialized instances stay compatible. Changing it breaks reading previously
     * serialized ones.
     */
    private static final long serialVersionUID = 3136111148776941186L;

    public GuideException() {
        super();
    }

    public GuideException (String message) {
        super( message );
    }
}
