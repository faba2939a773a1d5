/*
 * Keeps one process-wide SpiderService in a static field, null until set.
 */
package com.ca.portal.base.search;

/**
 * Holds the spider service in use
 */
public class SpiderManager {

  static private SpiderService spiderService = null;

  public static void setSpiderService( SpiderService service ) {
    spiderService = service;
  }

  public static SpiderService getSpiderService() {
    return spiderService;
  }
}
