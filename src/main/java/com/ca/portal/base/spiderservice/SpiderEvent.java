/*
 * Carries one crawler notification to observers: a type taken from the four constants, start and
 * stop times, and files holding the crawled content and its metadata. Each call to a content
 * getter opens a new buffered stream, which the caller then owns and closes. If a file cannot be
 * opened, the error is logged and the getter returns null.
 */
package com.ca.portal.base.spiderservice;

import com.ca.portal.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class SpiderEvent {

  public static final int SPIDER_CONTENT_EVENT=0;
  public static final int SPIDER_START_EVENT=1;
  public static final int SPIDER_STOP_EVENT=2;
  public static final int SPIDER_ERROR_EVENT=3;

  /**
   * The -1 and null defaults are always replaced by the constructor's arguments.
   */
  private int eventType=-1;
  private long startTime=-1L;
  private long stopTime=-1L;
  private File content=null;
  private File contentMetaData=null;

  public SpiderEvent(int eventType,long startTime,long stopTime,File content,File contentMetaData){
    this.eventType=eventType;
    this.startTime=startTime;
    this.stopTime=stopTime;
    this.content=content;
    this.contentMetaData=contentMetaData;
  }
  public int getEventType(){
    return this.eventType;
  }
  public long getStartTime(){
    return this.startTime;
  }
  public long getStopTime(){
    return this.stopTime;
  }
  public InputStream getContent(){
    try {
      return new BufferedInputStream(new FileInputStream(this.content));
    } catch (FileNotFoundException fe) {
      Log.log(fe);
      return null;
    }
  }
  public InputStream getContentMetaData(){
    try {
      return new BufferedInputStream(new FileInputStream(this.contentMetaData));
    } catch (FileNotFoundException fe) {
      Log.log(fe);
      return null;
    }

  }

}
