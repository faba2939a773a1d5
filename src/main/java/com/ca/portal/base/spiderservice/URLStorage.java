package com.ca.portal.base.spiderservice;

import java.net.URL;

/**
 * Pairs a parsed URL with its crawl depth; getURL returns null when the string does not parse.
 */
public class URLStorage {

  private int depth=0;
  private URL url=null;
  URLStorage(String url,int depth){
    this.depth=depth;
    try{
      this.url=new URL(url);
    }catch(Exception e){
      url=null;
    }
  }
  public int getDepth(){
    return this.depth;
  }
  public URL getURL(){
    return this.url;
  }

}
