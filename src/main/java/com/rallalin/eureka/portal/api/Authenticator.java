/*
 * Eureka-side authenticator interface that declares nothing beyond the base portal Authenticator.
 */
package com.rallalin.eureka.portal.api;

public interface Authenticator extends com.ca.portal.base.api.Authenticator
{
}
