/*
 * Mutable holder for one element placed in a workplace column, such as its title, the linked
 * document ID and a set of display flags, each read and written through a plain getter and setter.
 * The parser in WorkplaceBaseConfig fills documentID, title and the minimized state from the
 * submitted layout string. The minimize handler flips isMinimized on a loaded element before the
 * whole workplace is saved again.
 */
package com.ca.portal.workplace;

import java.awt.Dimension;

public class WorkplaceElement {
  private String title = null;
  private String description = null;

  private boolean isDetachable = false;
  private Dimension detachedSize = new Dimension(200, 200);
  private String componentView = null;

  private boolean isMinimizable = false;
  private boolean isMinimized = false;

  private boolean isConfigurable = false;
  private String configurationScreen = null;

  private int height = 300;

  /**
   * Marks an element that has not been linked to a document; documentID keeps this value until
   * setDocumentID is called.
   */
  public final static long NO_DOCUMENT_ID = -1;
  private long documentID = NO_DOCUMENT_ID;
  private String relativeURI = null;
  private String filename = null;
  private boolean isFolder = false;
  private boolean isChannel = false;
  private boolean isRequired = false;
  private boolean isExternalURL = false;
  private int schedule = 60;

  public WorkplaceElement() {
  }

  // Properties

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public boolean isDetachable() {
    return isDetachable;
  }

  public void setDetachable(boolean isDetachable) {
    this.isDetachable = isDetachable;
  }

  public boolean isMinimizable() {
    return isMinimizable;
  }

  public void setMinimizable(boolean isMinimizable) {
    this.isMinimizable = isMinimizable;
  }

  public boolean isConfigurable() {
    return isConfigurable;
  }

  public void setConfigurable(boolean isConfigurable) {
    this.isConfigurable = isConfigurable;
  }

  /**
   * Wraps the title in parentheses, so a title of News gives (News) and an unset title gives
   * (null); WorkplaceElementColumn.toString embeds this text for each element.
   */
  public String toString() {
    return new StringBuffer().append("(").append(getTitle()).append(")").toString();
  }

  /**
   * Stores the flag as given without looking at isMinimizable; the minimize handler passes the
   * negation of isMinimized().
   */
  public void setMinimized(boolean isMinimized) {
    this.isMinimized = isMinimized;
  }

  public boolean isMinimized() {
    return isMinimized;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public long getDocumentID() {
    return documentID;
  }

  public void setDocumentID(long documentID) {
    this.documentID = documentID;
  }

  public String getRelativeURI() {
    return this.relativeURI;
  }

  public void setRelativeURI(String uri) {
    relativeURI = uri;
  }

  public boolean isFolder() {
    return isFolder;
  }

  public boolean isChannel() {
    return isChannel;
  }

  public void setFolder(boolean folder) {
    isFolder = folder;
  }

  public void setChannel(boolean channel) {
    isChannel = channel;
  }

  public void setRequired(boolean required) {
    isRequired = required;
  }

  public boolean isRequired() {
    return isRequired;
  }

  public boolean isExternalURL() {
    return isExternalURL;
  }

  public void setExternalURL(boolean isExURL) {
    isExternalURL = isExURL;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public String getFilename() {
    return filename;
  }
}
