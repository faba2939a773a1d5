package com.ca.portal.base.record;

import java.io.Serializable;

/**
 *  The TaskRec is used to coordinate asynchronous events between systems in a cluster
 */
public class TaskRec implements Serializable {

  /**
   * Values 5 and 6 are not used; command codes are compared one by one, not used as indexes.
   */
  public static final int CMD_DELETEFILE = 0;
  public static final int CMD_RELOADTEMPLATES = 1;
  public static final int CMD_DELETESEARCHSTUB = 2;
  public static final int CMD_GENSEARCHSTUB = 3;
  public static final int CMD_FIREEMAIL = 4;
  public static final int CMD_NEW_MAIN = 7;
  public static final int CMD_INDEX_DOCS = 8;
  public static final int CMD_INDEX_DOCS_NONDISTRIB = 9;

  /**
   * Unlike the object records, these setters never track changes, so a caller cannot tell whether
   * a task was modified.
   */
  private long taskKey=-1;
  private int serverKey=-1;
  /**
   * A new task defaults to reloading templates, not to code 0.
   */
  private int command=CMD_RELOADTEMPLATES;
  private long param1;
  private long param2;
  private long param3;
  private long param4;
  private String param5 = "";
  private String param6 = "";
  private String param7 = "";
  private long fireDateTime;

  /**
   * Constructor for TaskRec.
   */
  public TaskRec() {
    super();
  }

  /**
   * Returns the taskKey.
   * @return long
   */
  public long getTaskKey() {
    return taskKey;
  }

  /**
   * Sets the taskKey.
   * @param newTaskKey The taskKey to set
   */
  public void setTaskKey(long newTaskKey) {
    this.taskKey = newTaskKey;
  }

  /**
   * Returns the serverKey.
   * @return int
   */
  public int getServerKey() {
    return serverKey;
  }

  /**
   * Sets the serverKey.
   * @param v The serverKey to set
   */
  public void setServerKey(int v) {
    serverKey = v;
  }

  /**
   * Returns the command.
   * @return int
   */
  public int getCommand() {
    return command;
  }

  /**
   * Sets the command.
   * @param v The command to set
   */
  public void setCommand(int v) {
    this.command = v;
  }

  /**
   * Returns the param1.
   * @return long
   */
  public long getParam1() {
    return param1;
  }

  /**
   * Sets the param1.
   * @param v The param1 to set
   */
  public void setParam1(long v) {
    this.param1 = v;
  }

  /**
   * Sets the param2.
   * @param v The param2 to set
   */
  public void setParam2(long v) {
    param2 = v;
  }

  /**
   * Returns the param2.
   * @return long
   */
  public long getParam2() {
    return param2;
  }

  /**
   * Sets the param3.
   * @param v The param3 to set
   */
  public void setParam3(long v) {
    param3 = v;
  }

  /**
   * Returns the param3.
   * @return long
   */
  public long getParam3() {
    return param3;
  }

  /**
   * Sets the param4.
   * @param v The param4 to set
   */
  public void setParam4(long v) {
    param4 = v;
  }

  /**
   * Returns the param4.
   * @return long
   */
  public long getParam4() {
    return param4;
  }

  /**
   * Sets the param5.
   * @param v The param5 to set
   */
  public void setParam5(String v) {
    // A null argument is ignored and keeps the previous value; any other value is stored trimmed.
    if (v != null) {
      param5 = v.trim();
    }
  }

  /**
   * Returns the param5.
   * @return String
   */
  public String getParam5() {
    return param5;
  }

  /**
   * Sets the param6.
   * @param v The param6 to set
   */
  public void setParam6(String v) {
    if (v != null) {
      param6 = v.trim();
    }
  }

  /**
   * Returns the param6.
   * @return String
   */
  public String getParam6() {
    return param6;
  }

  /**
   * Sets the param7.
   * @param v The param7 to set
   */
  public void setParam7(String v) {
    if (v != null) {
      param7 = v.trim();
    }
  }

  /**
   * Returns the param7.
   * @return String
   */
  public String getParam7() {
    return param7;
  }

  /**
   * Returns the fireDateTime.
   * @return long
   */
  public long getFireDateTime() {
    return fireDateTime;
  }

  /**
   * Sets the fireDateTime.
   * @param v The fireDateTime to set
   */
  public void setFireDateTime(long v) {
    // The comparison has no effect beyond a plain assignment, since no changed flag exists here.
    if (fireDateTime != v) {
      fireDateTime = v;
    }
  }
}
