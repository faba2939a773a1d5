/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.ca.portal.resources.pangaea.model;

public class Total {

}
