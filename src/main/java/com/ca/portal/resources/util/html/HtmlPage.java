package com.ca.portal.resources.util.html;

/**
 * HtmlPage.java
 * A concrete html page built with the HtmlCommon routines.
 */

public class HtmlPage extends HtmlCommon {

    //~ Constructors ------------------------------------------------------------------------------

    /**
	 * Instantiate HtmlPage.java ...
	 */
	public HtmlPage() {
	}

}
