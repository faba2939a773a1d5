/*
 * Singleton holding userheaders.properties, with constants naming the keys for user record fields
 * such as name, phone, address, e-mail, template, default group and session values.
 */
package com.ca.portal.base.properties;

import com.ca.portal.resources.util.PropFile;

/**
 * The UserHeaders properties class.
 * <p>Singleton. Use getInstance()
 **/
public class UserHeaders extends PropFile {

  // singleton
  private static UserHeaders instance = new UserHeaders();

  public static final String OBJECTKEY       = "objectkey";
  public static final String USERNAME        = "username";
  public static final String PASSWORD        = "password";
  public static final String TITLE           = "title";
  public static final String FIRST_NAME      = "firstname";
  public static final String LAST_NAME       = "lastname";
  public static final String HOME_PHONE      = "homephone";
  public static final String BUSINESS_PHONE  = "businessphone";
  public static final String CELL_PHONE      = "cellphone";
  public static final String PAGER           = "pager";
  public static final String FAX             = "fax";
  public static final String COMPANY         = "company";
  public static final String DEPARTMENT      = "department";
  public static final String ADDRESS1        = "address1";
  public static final String ADDRESS2        = "address2";
  public static final String CITY            = "city";
  public static final String STATE           = "state";
  public static final String ZIP             = "zip";
  public static final String COUNTRY         = "country";
  public static final String DESCRIPTION     = "description";
  public static final String EMAIL           = "email";
  public static final String TEMPLATE_POINTER= "templatepointer";
  public static final String TEMPLATE_KEY    = "templatekey";
  public static final String DEFAULT_GROUP    = "defaultgroup";
  public static final String SESSION_PASSWORD = "sessionpassword";
  public static final String SESSION         = "session";
  /**
   * Unlike the single-word keys above, this key is dotted.
   */
  public static final String SHOW_CUSTOM_ATTRIBUTES         = "show.custom.attributes";

  /**
   * Constructs a UserHeaders object.
   */
  private UserHeaders() {
    // The directory property is joined to the file name with no separator, so portal.prop.dir must
    // end with one.
    super(System.getProperty("portal.prop.dir") + "userheaders.properties");
  }

  /** Singleton.
   * @return class singleton
   */
  public static UserHeaders getInstance() {
    return instance;
  }
}
