/*
 * A HashMap whose overridden get, put, remove, putAll, contains, size and isEmpty methods discard
 * everything: lookups return null or false, stores keep nothing, size is 0.
 */
package com.ca.portal.util;

import java.util.HashMap;
import java.util.Map;

public class ForgetfulHashMap extends HashMap {

  public Object get(Object key) {
    return null;
  }

  public Object put(Object key, Object value) {
    return null;
  }

  public Object remove(Object key) {
    return null;
  }

  public void putAll(Map map) {
  }

  public boolean containsKey(Object key) {
    return false;
  }

  public boolean containsValue(Object value) {
    return false;
  }

  public int size() {
    return 0;
  }

  public boolean isEmpty() {
    return true;
  }
}
