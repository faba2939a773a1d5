/*
 * Serializable key-value store backed by a HashMap, so null keys and null values are accepted.
 */
package com.rallalin.eureka.portal.api;

import java.io.Serializable;
import java.util.HashMap;

public class ObjectStore implements Serializable
{
  private HashMap store = new HashMap();

  public ObjectStore()
  {
    // do nothing
  }

  public Object getValue(Object key)
  {
    return(store.get(key));
  }

  public Object putValue(Object key, Object value)
  {
    // The previous value is returned, or null when the key was absent or held null.
    Object prev = store.get(key);
    store.put(key, value);
    return(prev);
  }

  public String toString()
  {
    return(store.toString());
  }

}
