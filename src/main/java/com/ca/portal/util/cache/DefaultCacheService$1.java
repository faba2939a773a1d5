package com.ca.portal.util.cache;

/**
 * Empty class with no members.
 */
class DefaultCacheService$1
{
}
