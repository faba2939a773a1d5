/*
 * Declares an empty public class with no fields or methods.
 */
package com.ca.portal;

public class CodeTemplate {};
