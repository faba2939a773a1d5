package com.ca.portal.search.portaldefault;

import com.ca.portal.base.object.OneToMany;
import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.search.apidefault.SearchObject;

/**
 * This class contains the default implementation of the SearchObject for the Portal 
 * Default Implementation.
 * 
 * @see com.ca.portal.search.apidefault.SearchObject
 */

public class SearchObjectDefaultImpl implements SearchObject {

  private long objectKey;
  private String objectName;
  private long lastModDate;
  private String contentImageURL;
  private OneToMany documentGroups;
  private ObjectRec objectRec;

  /**
   * This method returns the object's unique key
   * 
   * @return returns long value of the document's unique key
   */
  public long getObjectKey() {
    return (this.objectKey);
  }

  /**
   * This method returns the Object name
   * 
   * @return returns String value of object name
   */
  public String getObjectName() {
    return (this.objectName);
  }

  /**
   * This method returns the last date the document was modified
   * 
   * @return returns long value of this date
   */
  public long getLastModDate() {
    return (this.lastModDate);
  }

  /**
   * This method returns the URL that points to the image (screen shot) of the document in the
   * Portal
   * 
   * @return returns String value of this URL
   */
  public String getContentImageURL() {
    return (this.contentImageURL);
  }

  /**
   * This method sets the object's unique key
   * 
   * @param objectKey Unique key of the document, long type
   */
  public void setObjectKey(long objectKey) {
    this.objectKey = objectKey;
  }

  /**
   * This method sets the Object name
   * 
   * @param name the name of the object, String type
   */
  public void setObjectName(String name) {
    this.objectName = name;
  }

  /**
   * This method sets the lastModDate
   * 
   * @param date last date the doc was modified, long type
   */
  public void setLastModDate(long date) {
    this.lastModDate = date;
  }

  /**
   * This method sets the URL which points to a screen shot in the Portal of this doc
   */
  public void setContentImageURL(String contentImageURL) {
    this.contentImageURL = contentImageURL;
  }

  /**
   * This method sets the doc groups back to the search object
   */
  public void setDocumentGroups(Object groups) {
    this.documentGroups = (OneToMany) groups;
  }

  /**
   * This method returns the object as a object repository groups
   */
  public Object getDocumentGroups() {
    return documentGroups;
  }

  /**
   * This method sets the objectRec as an ObjectRec object
   */
  public void setDocumentPrivs(Object objectRec) {
    this.objectRec = (ObjectRec) objectRec;
  }

  /**
   * This method returns the objectRec holding the document privileges
   */
  public Object getDocumentPrivs() {
    return objectRec;
  }
}
