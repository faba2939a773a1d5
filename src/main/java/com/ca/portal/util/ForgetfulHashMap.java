package com.ca.portal.util;

import java.util.HashMap;
import java.util.Map;

public class ForgetfulHashMap extends HashMap {

  public Object get(Object obj) {
    return null;
  }

  public Object put(Object obj, Object obj1) {
    return null;
  }

  public Object remove(Object obj) {
    return null;
  }

  public void putAll(Map map) {
  }

  public boolean containsKey(Object obj) {
    return false;
  }

  public boolean containsValue(Object obj) {
    return false;
  }

  public int size() {
    return 0;
  }

  public boolean isEmpty() {
    return true;
  }
}
