/*
 * Stand-in for com.convera.hl.RWLoginOption of the RetrievalWare Java API, a vendor library no
 * registry serves. Written from the one option ConveraSearchEngine sets.
 */
package com.convera.hl;

/**
 * Options of a login session.
 */
public class RWLoginOption {

    /** Log in with the user name and password given to loginDomain. */
    public static final int HL_OPT_USE_SECURITY = 1;

    private RWLoginOption() {
    }
}
