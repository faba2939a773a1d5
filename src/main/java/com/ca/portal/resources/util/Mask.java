package com.ca.portal.resources.util;

/** 
 * Mask is a bitmask interface.  Any class that wants to implement
 * it's values optionally as bitmasks and present the labels to
 * a user must implements this interface
 */
public interface Mask {
  /**
   * A class implementing the Mask interface must return the number
   * of bits in it's bitmask value.
   * 
   * @return the number of bits in the bitmask excluding any sentinel
   */
  public int numBits();
  
  /**
   * A class implementing the Mask interface must return an array
   * of descriptions for each bit in the mask.  If a bit is not 
   * used in the mask then the value in the array should be null
   * or "".  
   * 
   * @return an array of size equal to the return value of 
   * {@link #numBits()} that contains the descriptions for each
   * bit in the mask
   */
  public String[] bitDescriptions();
}
