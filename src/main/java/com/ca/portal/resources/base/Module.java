/*
 * Contract for the modules that the pane loads by class name and then notifies.
 */
package com.ca.portal.resources.base;

public interface Module {
	void initialize(BasePane baseCode);
	void viewChanged();
	boolean needsTabs();
}
