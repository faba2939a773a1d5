package com.ca.portal.test.api.xml;

/**
 * Empty class with no members.
 */
class XmlVerifier$1 {
}
