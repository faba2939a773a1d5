/*
 * Holds proxy settings (host, port, credentials and hosts to bypass) as strings set once by the
 * constructor, and decides whether a proxy should be used at all.
 */
package com.ca.portal.uidata;

public class EnvironmentUIData {
	private String proxyHost = null;
	private String proxyPort = null;
	private String proxyUsername = null;
	private String proxyPassword = null;
    private String nonProxyHosts = null;
	
	public EnvironmentUIData(String proxyHost, String proxyPort, String username, String password, String nonProxyHosts) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUsername = username;
		this.proxyPassword = password;
		this.nonProxyHosts = nonProxyHosts;
	}
	
	public boolean useProxy() {
		// True only when host and port are both non-null and non-empty. Credentials and bypass
		// hosts play no part, so a host with a blank port turns the proxy off.
		return (proxyHost != null && !"".equalsIgnoreCase(proxyHost) && proxyPort != null && !"".equalsIgnoreCase(proxyPort));
	}
	
	public String getProxyHost() {
		return proxyHost;
	}
	
	public String getProxyPort() {
		return proxyPort;
	}
	
	public String getUsername() {
		return proxyUsername;
	}
	
	public String getPassword() {
		return proxyPassword;
	}
	
    public String getNonProxyHosts() {
        return nonProxyHosts;
    }
}
