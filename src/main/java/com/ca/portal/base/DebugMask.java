/*
 * Describes the module debug bits as a mask, taking its bit count and per-bit labels from the
 * shared constants.
 */
package com.ca.portal.base;

import com.ca.portal.resources.util.Mask;

public class DebugMask implements DefaultPortalConstants, Mask 
{
  public DebugMask() { }

  public int numBits() { return DefaultPortalConstants.numModules; }

  public String[] bitDescriptions() { return DefaultPortalConstants.moduleDescriptions; }

}
