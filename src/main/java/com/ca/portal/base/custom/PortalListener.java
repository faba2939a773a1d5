/*
 * Declares three no-argument callbacks: startup, restart and shutdown.
 */
package com.ca.portal.base.custom;

public interface PortalListener {
  void startup();

  void restart();

  void shutdown();
}
