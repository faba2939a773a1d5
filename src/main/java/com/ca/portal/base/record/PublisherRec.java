package com.ca.portal.base.record;

import java.io.Serializable;

/*
 * Publisher record: file extension, content type and enterprise read flag
 * of a publisher.
 */
public class PublisherRec implements Serializable {
  private long objectKey = -1;
  private String objectName = "";
  private String extension = "";
  private String contentType = "";
  private boolean enterprise = false;
  private boolean changed = false;

  /**
   * Constructor
   */
  public PublisherRec() {
  }

  /**
   * true if record has been modified
   * 
   * @return boolean
   */
  public boolean isChanged() {
    return this.changed;
  }

  /**
   * clear changed flag
   *  
   */
  public void clearChanged() {
    this.changed = false;
  }

  public String validate(String objectName) {
    return null;
  }

  /**
   * Primary key
   * 
   * @return object key
   */
  public long getObjectKey() {
    return this.objectKey;
  }

  /**
   * 
   * @param v
   *          object key
   */
  public void setObjectKey(long v) {
    if (v != this.objectKey) {
      this.objectKey = v;
      this.changed = true;
    }
  }

  /**
   * File extension
   * 
   * @return extension
   */
  public String getExtension() {
    return this.extension;
  }

  /**
   * File extension
   * 
   * @param v
   *          extension string
   */
  public void setExtension(String v) {
    // Null is ignored, keeping the previous value; the same applies to the other string setters
    // here.
    if (v != null && this.extension.compareTo(v) != 0) {
      this.extension = v;
      this.changed = true;
    }
  }

  /**
   * Get object name
   */
  public String getObjectName() {
    return this.objectName;
  }

  /**
   * Set object name
   * 
   * @param v 
   */
  public void setObjectName(String v) {
    if (v != null && this.objectName.compareTo(v) != 0) {
      this.objectName = v;
      this.changed = true;
    }
  }

  /**
   * content type identifier as defined in the MIME mail standard
   * 
   * @return content type string
   */
  public String getContentType() {
    return this.contentType;
  }

  /**
   * content type identifier as defined in the MIME mail standard
   * 
   * @param v
   *          content type string
   */
  public void setContentType(String v) {
    if (v != null && this.contentType.compareTo(v) != 0) {
      this.contentType = v;
      this.changed = true;
    }
  }

  /**
   * Return enterprise read flag.
   */
  public boolean getEnterpriseRead() {
    return this.enterprise;
  }

  /**
   * Set enterprise read flag True value indicates that files with the specified
   * extension may be read by anybody.
   */
  public void setEnterpriseRead(boolean v) {
    if (v != this.enterprise) {
      this.enterprise = v;
      this.changed = true;
    }
  }
}
