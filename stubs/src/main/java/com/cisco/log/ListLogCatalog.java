/*
 * Stand-in for the platform's log catalogs (com.cisco.log): a facility's list of message
 * definitions.
 */
package com.cisco.log;

import java.util.Locale;

public abstract class ListLogCatalog {

    private final String facility;
    private final String subFacility;
    private final Locale locale;

    public ListLogCatalog(String facility, String subFacility, Locale locale) {
        this.facility = facility;
        this.subFacility = subFacility;
        this.locale = locale;
    }

    protected abstract LogDefinition[] getContents();
}
