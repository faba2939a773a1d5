/*
 * Collects a page header title and a run of messages.
 */
package com.ca.portal.base.admin;

public class HeaderData {

  public static String NAME = "PortalHeaderData";

  private StringBuffer messages = new StringBuffer();

  private String headerTitle = null;

  public void setTitle(final String title) {
    this.headerTitle = title;
  }

  public String getMessages() {
    return messages.toString();
  }

  public String getHeaderTitle() {
    return this.headerTitle;
  }

  /**
   * A null message is ignored, and every other message is followed by <BR>. For example, "a" then
   * "b" reads "a<BR>b<BR>".
   */
  public void addMessage(final String msg) {
    if (msg != null) {
      messages.append(new StringBuffer().append(msg).append("<BR>").toString());
    }
  }

}
