/*
 * Value with int and double readings, also implemented by the placeholders.
 */
package com.ca.portal.resources.pangaea.model.value;

public interface NumberValue extends Value
{  
  public abstract int intValue();
  public abstract double doubleValue();
}
