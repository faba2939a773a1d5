/*
 * A callback interface through which displays and LayoutDisplay announce newly created pivots.
 */
package com.ca.portal.resources.pangaea.display;

import java.util.EventListener;

public interface PivotListener extends EventListener {
	public void newPivotCreated(PivotEvent ev);
}
