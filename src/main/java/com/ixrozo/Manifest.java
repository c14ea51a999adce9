package com.ixrozo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest { 
    /**
     * Holds the permission names this package declares, each as the full string Android checks at
     * runtime.
     */
    public static final class permission {
        /**
         * Allows an application to configure the Session Initiation Protocol (SIP)
         *          service on the phone.
         * <p>Not for use by third-party applications.
         */
        public static final String CONFIGURE_SIP="android.permission.CONFIGURE_SIP";
        /**
         * Allows an application to use the Session Initiation Protocol (SIP) service
         *          to make/receive Internet calls.
         */
        public static final String USE_SIP="android.permission.USE_SIP";
    }
}
