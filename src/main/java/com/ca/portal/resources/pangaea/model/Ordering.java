/*
 * Defines four distinct integer codes, 0 to 3, naming ordering modes.
 */
package com.ca.portal.resources.pangaea.model;

public interface Ordering {
  int AUTOMATIC = 0;
  int ALPHABETICAL = 1;
  int SEQUENTIAL = 2;
  int MANUAL = 3;
}

// End Ordering.java
