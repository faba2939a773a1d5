/*
 * Checked exception for spider service failures, with an optional message.
 */
package com.ca.portal.base.spiderservice;

public class SpiderServiceException extends Exception {

  public SpiderServiceException(){
    super();
  }
  public SpiderServiceException(String msg){
    super(msg);
  }
}
