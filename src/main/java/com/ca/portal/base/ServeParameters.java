package com.ca.portal.base;

/**
 *
 * A ServeParameters object holds the action and option
 * parameters of a request.
 */


public class ServeParameters {
  private String action = null;
  private String option = null;

  public ServeParameters(String action,
                         String option) {
      this.action = action;
      this.option = option;
  }

  public String getAction() {
      return action;
  }

  public String getOption() {
      return option;
  }

}
