/*
 * Stand-in for the platform's log catalogs (com.cisco.log): the type that a facility's catalog
 * extends; nothing here registers or reads catalogs.
 */
package com.cisco.log;

import java.util.Locale;

public abstract class ListLogCatalog {

    public ListLogCatalog(String facility, String subFacility, Locale locale) {
    }

    protected abstract LogDefinition[] getContents();
}
