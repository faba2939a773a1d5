/*
 * Declares an empty public class with no fields or methods.
 */
package com.ca.portal.base.soap.applet;

public class SoapAppletBeanInfo
{
}
