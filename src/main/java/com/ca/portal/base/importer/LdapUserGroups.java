package com.ca.portal.base.importer;

import com.ca.portal.base.properties.LdapServer;

import java.util.LinkedList;

/**
 * The purpose of this class is to encapsulate all the fields for the user/group relationships that are
 * doing import directly into the portal.
 */
public class LdapUserGroups
{
	private LdapServer server = null;
	/**
	 * Group DNs for one member; getUserGroupsRelationships keeps it free of repeats before adding.
	 */
	private LinkedList list = new LinkedList();
	
	public LdapUserGroups(LdapServer server)
	{
		this.server = server;
	}
		
	public LdapServer getLdapServer() { return server; }
	public LinkedList getList() { return this.list; }
}
