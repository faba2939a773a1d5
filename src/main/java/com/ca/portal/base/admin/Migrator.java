package com.ca.portal.base.admin;

/**
 * Neither the constructor nor resolve does anything; resolve ignores its action.
 */
public class Migrator
{
	public Migrator()
	{
	}
	
	public void resolve(String action)
	{
	}

}
