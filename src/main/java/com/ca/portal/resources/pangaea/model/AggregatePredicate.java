package com.ca.portal.resources.pangaea.model;

/**
* Aggregate merges two values via an aggregation function.
*
*/
public interface AggregatePredicate
{
	public Object aggregate(Object first, Object second);
}
