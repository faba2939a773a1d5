/*
 * Callback that the crawler calls for each event it reports.
 */
package com.ca.portal.base.spiderservice;

public interface SpiderObserver{
  public void notify(SpiderEvent e);
 }
