package com.ca.portal.base.record;

import com.ca.portal.resources.util.Mask;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

public class TransLogRec implements Serializable, Mask {

  private long createDateL;
  private int action = -1;
  private String errata = "";
  private long userKey = -1;
  private long objectKey = -1;
  private String objectDesc = "";
  private String userName = "";
  private String objectName = "";
  private boolean changed;

  /**
   * The eight actions are single bits 0x01 to 0x80, matching the eight descriptions in order.
   */
  public int numBits() {
    return NUM_ACTIONS;
  }

  /**
   * Action type
   */
  public static final int NUM_ACTIONS = 8;
  public static final int CHANNEL_CREATE_ACTION = 0x0001;
  public static final int DOCUMENT_PUBLISH_ACTION = 0x0002;
  public static final int DOCUMENT_MOVE_ACTION = 0x0004;
  public static final int MESSENGER_CREATE_ACTION = 0x0008;
  public static final int CONTENT_SERVED_ACTION = 0x0010;
  public static final int CONTENT_DELETE_ACTION = 0x0020;
  public static final int MESSENGER_DELETE_ACTION = 0x0040;
  public static final int CHANNEL_DELETE_ACTION = 0x0080;

  /**
   * Index n describes the action with value 2 to the power n; order must match the bit constants.
   */
  public static final String[] actionDescriptions = {
      "Channel Create", "Document Publish", "Document Move", "Messenger Create",
      "Content Served", "Content Delete", "Messenger Delete", "Channel Delete" };

  public String[] bitDescriptions() {
    return actionDescriptions;
  }

  /**
   * Expects exactly one bit; a combination like 0x0003 gives an empty string.
   */
  public static final String actionToDescription (int action) {
    if (action == CHANNEL_CREATE_ACTION) {
      return actionDescriptions[0];
    }
    if (action == DOCUMENT_PUBLISH_ACTION) {
      return actionDescriptions[1];
    }
    if (action== DOCUMENT_MOVE_ACTION) {
      return actionDescriptions[2];
    }
    if (action == MESSENGER_CREATE_ACTION) {
      return actionDescriptions[3];
    }
    if (action == CONTENT_SERVED_ACTION) {
      return actionDescriptions[4];
    }
    if (action == CONTENT_DELETE_ACTION) {
      return actionDescriptions[5];
    }
    if (action == MESSENGER_DELETE_ACTION) {
      return actionDescriptions[6];   
    }
    if (action == CHANNEL_DELETE_ACTION) {
      return actionDescriptions[7];   
    }
    return "";      
  }

  public static final int actionIndexToAction(int index) {
    // Turns an index into its bit; index 3 gives 8, MESSENGER_CREATE_ACTION.
    return(int)Math.pow(2.0, index);
  }

  /**
   * constructor
   *  
   */
  public TransLogRec() {
  }


  /**
   * true if record has been modified
   * 
   * @return boolean
   */
  public boolean isChanged() {
    return changed;
  }


  /**
   * clear changed flag
   *  
   */
  public void clearChanged() {
    changed = false;
  }

  public String validate(String objectName) {
    return null;
  }

  /**
   * Creation date in seconds since the epoch
   */
  public long getCreateDateL() {
    return createDateL;
  }


  /**
   * Return in Short Date Format String Format
   */
  public String getCreateDate() {
    // createDateL holds seconds, so it is multiplied by 1000 for the millisecond Date.
    java.util.Date timeHolder = new java.util.Date(createDateL * 1000);

    // Uses the default locale of the JVM, so the same date may print differently on other servers.
    return (DateFormat.getDateInstance(DateFormat.SHORT)).format(
        timeHolder);
  }


  /**
   * Date and time object was created.
   * 
   * @param v
   *          date
   */
  public void setCreateDateL(long v) {

    if (createDateL != v) {
      createDateL = v;
      changed = true;
    }
  }


  /**
   * Action code
   *
   */
  public int getAction() {
    return action;
  }


  /** Return Action as String */
  public String getActionAsString() {
    if (action == CHANNEL_CREATE_ACTION) {
      return actionDescriptions[0];
    } else if (action == DOCUMENT_PUBLISH_ACTION) {
      return actionDescriptions[1];
    } else if (action == DOCUMENT_MOVE_ACTION) {
      return actionDescriptions[2];
    } else if (action == MESSENGER_CREATE_ACTION) {
      return actionDescriptions[3];
    } else if (action == CONTENT_SERVED_ACTION) {
      return actionDescriptions[4];
    } else if (action == CONTENT_DELETE_ACTION) {
      return actionDescriptions[5];
    } else if (action == MESSENGER_DELETE_ACTION) {
      return actionDescriptions[6];
    } else if (action == CHANNEL_DELETE_ACTION) {
      return actionDescriptions[7];
    }

    // A value that is not one of the bits, such as the default -1, gives an empty string.
    return "";
  }


  /**
   * Set action code
   *  
   */
  public void setAction(int v) {

    if (action != v) {
      action = v;
      changed = true;
    }
  }


  public String getErrata() {
    return errata;

  }


  public void setErrata(String v) {

    if (v != null && errata.compareTo(v) != 0) {
      errata = v;
      changed = true;
    }
  }


  /**
   * User key
   * 
   * @return
   */
  public long getUserKey() {
    return userKey;
  }


  /**
   * User key
   * 
   * @param v
   *          user key
   */
  public void setUserKey(long v) {

    if (userKey != v) {
      userKey = v;
      changed = true;
    }
  }
  
  /**
   * Object key
   * 
   * @return
   */
  public long getObjectKey() {
    return objectKey;
  }


  /**
   * Object key
   * 
   * @param v
   *          object key
   */
  public void setObjectKey(long v) {

    if (objectKey != v) {
      objectKey = v;
      changed = true;
    }
  }


  /**
   * User name for data joins 
   */
  public String getUserName() {
    return userName;
  }


  /**
   * Set user name for data joins 
   */
  public void setUserName(String v) {

    // The name fields are filled from joins, so these setters do not mark the record changed and
    // accept null.
    userName = v;
  }


  /**
   * Object name for data joins 
   */
  public String getObjectName() {
    return objectName;
  }


  /**
   * Set object name for data joins 
   */
  public void setObjectName(String v) {

    objectName = v;
  }


  /**
   * Object Description for data joins 
   */
  public String getObjectDesc() {
    return objectDesc;
  }


  /**
   * Set Object Description for data joins 
   */
  public void setObjectDesc(String v) {

    objectDesc = v;
  }

}
