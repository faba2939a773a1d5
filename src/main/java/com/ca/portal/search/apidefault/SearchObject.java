package com.ca.portal.search.apidefault;

/**
 * SearchObject interface represents an object returned as a result of the search where the original
 * object may have any of the following object types: Documents, Processes, Applications, Web Pages,
 * Forms, and Discussion Topics.
 * 
 * @see SearchQuery
 */
public interface SearchObject {

  /**
   * Returns the object key referencing this object. Such key may be used to retrieve the original
   * object.
   * 
   * @return The object key that references the object in the repository.
   */
  public long getObjectKey();

  /**
   * Returns this object's name, which may be the title name of a document or other equivalent
   * descriptive name of the object.
   * 
   * @return The object's name.
   */
  public String getObjectName();

  /**
   * Returns this object's last modification date. This date indicates the last time when this
   * object was modified.
   * 
   * @return The lastModification date, represented as long, of this object.
   */
  public long getLastModDate();

  /**
   * Returns image URL to the content's representative image such as extension icon or screen shot.
   * 
   * @return The URL that returns the representative image.
   */
  public String getContentImageURL();

  /**
   * Sets the object key referencing this object. Such key may be used to retrieve the original
   * object.
   * 
   * @param objectKey The object key that references the object in the repository.
   */
  public void setObjectKey(long objectKey);

  /**
   * Sets this object's name, which may be the title name of a document or other equivalent
   * descriptive name of the object.
   * 
   * @param objectName The object's name.
   */
  public void setObjectName(String objectName);

  /**
   * Sets this object's last modification date. This date indicates the last time when this object
   * was modified.
   * 
   * @param modDate The lastModification date, represented as long, of this object.
   */
  public void setLastModDate(long modDate);

  /**
   * Sets image URL to the content's representative image such as extension icon or screen shot.
   * 
   * @param contentImageURL The URL that returns the representative image.
   */
  public void setContentImageURL(String contentImageURL);

  /**
   * Sets the groups to which this object belongs.
   */
  public void setDocumentGroups(Object groups);

  /**
   * Returns the groups to which this object belongs.
   * 
   * @return The groups to which this object belongs.
   */
  public Object getDocumentGroups();

  /**
   * Sets the object reference as is rather than as search object.
   */
  public void setDocumentPrivs(Object objectRec);

  /**
   * Returns the object reference as is rather than as search object.
   * 
   * @return The object reference as is rather than as search object.
   */
  public Object getDocumentPrivs();

}
