/*
 * Extends SearchQueryDisplay with a single extra string, the DRE reference, which the setter
 * stores and the getter returns unchanged.
 */
package com.ca.portal.base.search;

import com.ca.portal.base.struct.SearchQueryDisplay;

public class AutonomySearchQueryDisplay
    extends SearchQueryDisplay
{
    private String dreReference;


    public AutonomySearchQueryDisplay()
    {
        super();
    }


    public void setDreReference( String dreReference )
    {
        this.dreReference = dreReference;
    }


    public String getDreReference()
    {
        return dreReference;
    }
}
