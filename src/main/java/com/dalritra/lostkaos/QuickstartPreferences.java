/*
 * Two string key constants with no behaviour of their own.
 */
package com.dalritra.lostkaos;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
