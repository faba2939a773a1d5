/*
 * Growable stack of longs backed by an array that starts at 10 and doubles when full; popping an
 * empty stack throws ArrayIndexOutOfBoundsException.
 */
package com.ca.portal.resources.util;

public class LongStack {
  long[] path = new long[10];
  int pathLen = 0;

  public void push(long node) {
    if (pathLen == path.length) {
      long[] newPath = new long[pathLen * 2];
      System.arraycopy(path, 0, newPath, 0, pathLen);
      path = newPath;
    }
    path[pathLen++] = node;
  }

  public long pop() {
    return path[--pathLen];
  }

  public long[] getPath() {
    return path;
  }

  public int getPathLength() {
    return pathLen;
  }

  /**
   * Copies only the live entries, bottom of the stack first.
   */
  public long[] getPathClone() {
    long[] newPath = new long[pathLen];
    System.arraycopy(path, 0, newPath, 0, pathLen);
    return newPath;
  }
}
