package com.ca.portal.base.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.ca.portal.base.PortalFixture;

/**
 * The XML API's host rule with the shipped security.properties: this machine is let in, any
 * other host is refused.
 */
public class SecurityCheckerTest {

    static HttpServletRequest from(final String address, final String host) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, (proxy, method, args) ->
                method.getName().equals("getRemoteAddr") ? address : method.getName().equals("getRemoteHost") ? host : null);
    }

    @Test
    public void onlyThisMachineMaySendXmlRequests() throws Exception {
        PortalFixture.start();
        SecurityChecker checker = SecurityChecker.getInstance();
        assertTrue(checker.allowXMLRequest(from("127.0.0.1", "127.0.0.1")));
        assertFalse(checker.allowXMLRequest(from("10.20.30.40", "10.20.30.40")));
        // an entry stands for whole parts of the address, not for its first digits
        assertFalse(checker.allowXMLRequest(from("127.0.0.10", "127.0.0.10")));
        assertFalse(checker.allowXMLRequest(from("10.20.30.41", "far.example.org")));
    }
}
