/*
 * Contract for a newspage component that renders a per-user view, can regenerate its cached output
 * through generate, and may offer a configuration screen whose parameters are applied with
 * setConfiguration. Its component key and its last-notified time in milliseconds let
 * NewspageComponentUtility name cache files and decide when they are stale.
 */
package com.rallalin.eureka.portal.api.newspage;

import com.rallalin.eureka.portal.api.UserContext;

import java.awt.Dimension;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public interface NewspageComponent {
  public String getTitle(UserContext uc);

  public String getDescription(Locale loc);

  public boolean isDetachable();

  public Dimension getDetachedSize();

  public String getComponentView(UserContext uc) throws Exception;

  public void generate(UserContext uc) throws IOException;

  public boolean isMinimizable();

  public boolean isConfigurable();

  public String getConfigurationScreen(UserContext uc, HashMap params) throws Exception;

  public void setConfiguration(UserContext uc, HashMap params) throws Exception;

  public long getComponentKey();

  public void setComponentKey(long key);

  public void notified();

  public long getLastNotified();

}
