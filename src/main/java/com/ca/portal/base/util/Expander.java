package com.ca.portal.base.util;

/** Provides a general interface for simple expansion of strings. */
public interface Expander
{
	/** Expands a provided source string into a destination string.  */
	public String expand( String source );
}
