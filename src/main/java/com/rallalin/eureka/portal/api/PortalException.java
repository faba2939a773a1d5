/*
 * Eureka-side portal exception that declares no constructors, so only the default no-argument one
 * exists.
 */
package com.rallalin.eureka.portal.api;

public class PortalException extends com.ca.portal.base.api.PortalException
{
}
