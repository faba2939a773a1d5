package com.ca.portal.base.search;

/**
 * A contract for a spider service
 */
public interface SpiderService {

  /**
   * configuration is an engine-specific string passed through unchanged.
   */
  public void doSpider( String startUrl, String configuration );
}
