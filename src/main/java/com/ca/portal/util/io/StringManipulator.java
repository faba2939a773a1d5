package com.ca.portal.util.io;

/**
* StringManipulator is a simple utility to try to emulate the UNIX 
* sed text editor. 
*
*/
public class StringManipulator {

  /**
  * Replace all occurrences of a string in another string.
  * The matching string <code>old_pattern</code> in <code>source</code>
  * is replaced by the string <code>new_pattern</code> and the altered
  * string is returned.
  * @param source textual data we want to alter
  * @param old_pattern substring we want to search for
  * @param new_pattern string that will replace old_pattern in the source
  * @return The altered string.
  */
  static public String replaceAll(String source, String old_pattern, 
    String new_pattern) {

    // Find the length of the string searched for
    int length = old_pattern.length();
    // An empty pattern would match at the same index forever
    if (length == 0) {
      // Returning early avoids an endless loop, because indexOf("") keeps matching at the same
      // index.
      return source;
    }
    // Make a buffer to build the results
    StringBuffer sb = new StringBuffer();
    int to_index = -1;
    int from_index = 0;
    // While there are more occurrences of the substring to replaced
    while((to_index = source.indexOf(old_pattern, from_index)) != -1) {
      // Append everything from the previous end to just before the replaceable
      sb.append(source.substring(from_index, to_index));
      // Append the new pattern to the buffer
      sb.append(new_pattern);
      // Find the new end
      from_index = to_index + length;
    }
    // Append remaining text
    sb.append(source.substring(from_index));
    // Return the new string
    return sb.toString();
  }
}
