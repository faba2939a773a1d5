/*
 * Eureka-side document context interface that declares nothing beyond the base portal
 * DocumentContext.
 */
package com.rallalin.eureka.portal.api;

public interface DocumentContext extends com.ca.portal.base.api.DocumentContext
{
}
