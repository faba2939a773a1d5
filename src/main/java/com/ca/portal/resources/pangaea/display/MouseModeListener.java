/*
 * A callback interface that receives a MouseModeEvent holding the new integer mouse mode.
 */
package com.ca.portal.resources.pangaea.display;

import java.util.EventListener;

public interface MouseModeListener extends EventListener {
	public void mouseModeChanged(MouseModeEvent ev);
}
