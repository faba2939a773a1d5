package com.ca.portal.base.record;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * Holds a server's address parts and time zone; its setters do not track changes.
 */
public class ServerRec implements Serializable {

  /**
   * Key is an int here, while the object records use long keys.
   */
  private int serverKey=-1;
  private String name="";
  private int port=8080;
  private String rpcName;
  private int rpcPort=1099;
  private String scheme = "http";
  /**
   * Defaults to the time zone of the JVM that creates the record.
   */
  private String timeZone = TimeZone.getDefault().getID();
  private String path = "";
  
  public ServerRec() {
    super();
  }

  /**
   * @return
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param string
   */
  public void setName(String string)
  {
    // Stored lower case; a null argument throws NullPointerException. setRpcName does the same.
    name=string.toLowerCase();
  }

  /**
   * Returns the scheme
   * @return String
   */
  public String getScheme() {
    return scheme;
  }

  /**
   * Sets the scheme
   * @param scheme The scheme to set
   */
  public void setScheme(String scheme) {
    this.scheme = scheme;
  }

  /**
   * @return
   */
  public int getPort()
  {
    return port;
  }

  /**
   * @param i
   */
  public void setPort(int i)
  {
    port=i;
  }

  /**
   * @return
   */
  public String getRpcName()
  {
    return rpcName;
  }

  /**
   * @param string
   */
  public void setRpcName(String string)
  {
    rpcName=string.toLowerCase();
  }

  /**
   * @return
   */
  public int getRpcPort()
  {
    return rpcPort;
  }

  /**
   * @param i
   */
  public void setRpcPort(int i)
  {
    rpcPort=i;
  }

  /**
   * @return Returns the serverKey.
   */
  public int getServerKey() {
    return serverKey;
  }

  /**
   * @param serverKey The serverKey to set.
   */
  public void setServerKey(int serverKey) {
    this.serverKey = serverKey;
  }

  /**
   * Returns the timeZone.
   * @return String
   */
  public String getTimeZone() {
    return timeZone;
  }

  /**
   * Sets the timeZone.
   * @param timeZone The timeZone to set
   */
  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }
  
  public String getPath()
  {
    return path;
  }

  /**
   * @param string
   */
  public void setPath(String string)
  {
    path = string;
  }
}
