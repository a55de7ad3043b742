/*
 * Tomcat principal that holds a user name, password and role list through GenericPrincipal.
 */
package com.cisco.uccx;

import java.util.List;

import org.apache.catalina.Realm;
import org.apache.catalina.realm.GenericPrincipal;

public class Principal extends GenericPrincipal
{
	
    public Principal(Realm realm, String username, String password, List roles)
    {
    	super(username, password, roles);
    }

    public Principal(Realm realm, String username, String password)
    {
    	// Null roles give a principal with no role list.
    	super(username, password, null);
    }
    
    
}
