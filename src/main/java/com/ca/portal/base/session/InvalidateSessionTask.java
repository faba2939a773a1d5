/*
 * Runnable that invalidates the session identifier given at construction through SessionManager,
 * and does nothing when that identifier is null.
 */
package com.ca.portal.base.session;

import com.ca.portal.base.SessionManager;

/**
 * Task to invalidate a session.
 */

public class InvalidateSessionTask implements Runnable {
  private String session = null;

  public InvalidateSessionTask(String aSession) {
    session = aSession;
  }

  public void run() {
    if (session != null)
      SessionManager.invalidate(session);
  }
}
