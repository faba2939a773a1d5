/*
 * Carries the form values for copying one user into a new one: the source object key and user
 * name, the new user name, and a password with its confirmation. Every field starts as an empty
 * string, so a getter returns "" rather than null until its setter runs.
 */
package com.ca.portal.base.admin;

public class DuplicateAUserData {

  private String originalObjectKey = "";
  private String originalObjectName = "";
  private String newusername = "";
  private String password = "";
  private String password_confirm = "";

  /**
   * Package-private, so only classes in this package can create an instance.
   */
  DuplicateAUserData() {
  }

  public void setOriginalObjectKey(final String key) {
    this.originalObjectKey = key;
  }

  public void setOriginalUserName(final String name) {
    this.originalObjectName = name;
  }

  public void setNewUserName(final String name) {
    this.newusername = name;
  }

  public void setPassword(final String pass) {
    this.password = pass;
  }

  public void setConfirmedPassword(final String pass) {
    this.password_confirm = pass;
  }

  public String getOriginalObjectKey() {
    return this.originalObjectKey;
  }

  public String getOriginalUserName() {
    return this.originalObjectName;
  }

  public String getNewUserName() {
    return this.newusername;
  }

  public String getPassword() {
    return this.password;
  }

  public String getConfirmedPassword() {
    return this.password_confirm;
  }

}
