/*
 * Display contract for model values; getDisplayType returns one of the three TYPE constants.
 */
package com.ca.portal.resources.pangaea.model.value;

public interface Value {
  public static final int TYPE_HEADER = 0;
	public static final int TYPE_DATA_HEADER = 1;
	public static final int TYPE_DATA_VALUE = 2;

	public Object getDisplayValue(boolean visible);
	public String getStringDisplayValue();
	public int getDisplayType();
}
