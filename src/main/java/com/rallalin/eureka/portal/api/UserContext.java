/*
 * Eureka-side user context interface that declares nothing beyond the base portal UserContext.
 */
package com.rallalin.eureka.portal.api;

public interface UserContext extends com.ca.portal.base.api.UserContext
{
}
