/*
 * Growable stack of ints backed by an array that starts at 10 and doubles when full; pop and peek
 * on an empty stack throw ArrayIndexOutOfBoundsException.
 */
package com.ca.portal.resources.util;

public class IntStack {
  int[] path = new int[10];
  int pathLen = 0;

  public void push(int node) {
    if (pathLen == path.length) {
      int[] newPath = new int[pathLen * 2];
      System.arraycopy(path, 0, newPath, 0, pathLen);
      path = newPath;
    }
    path[pathLen++] = node;
  }

  public int pop() {
    return path[--pathLen];
  }

  public int peek() {
  	return path[pathLen - 1];
  }

  /**
   * Returns the backing array itself; only the first getPathLength() entries are current.
   */
  public int[] getPath() {
    return path;
  }

  public int getPathLength() {
    return pathLen;
  }

  public int[] getPathClone() {
    int[] newPath = new int[pathLen];
    System.arraycopy(path, 0, newPath, 0, pathLen);
    return newPath;
  }
}
