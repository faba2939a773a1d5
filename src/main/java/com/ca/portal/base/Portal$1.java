/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ca.portal.base;

class Portal$1
{

}
