package com.ca.portal.base.spiderservice;

/** A Crawler defines all the details about how to 
  * interact with content.  By defining a Crawler
  * and all of the "SpiderObserver" objects required,
  * we can specify all the parts of the spider.
  *
 */
public interface Crawler{
	/** Inits the crawler and may throw an exception.  
	  * This method does not return until the spider is done
	  * working the content.
	  *
	  * @param initialURL Url that the Spider starts to crawl
	  * @param depth Depth is how far we should dig.  Please specify
	  * an int greater than zero.
	*/
	public void initSpider(String initialURL, int depth) throws
		SpiderServiceException;
}
