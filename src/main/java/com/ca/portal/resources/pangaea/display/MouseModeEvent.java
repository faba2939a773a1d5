/*
 * An event carrying an integer mouse mode, handed to MouseModeListener.mouseModeChanged.
 */
package com.ca.portal.resources.pangaea.display;

import java.util.EventObject;

public class MouseModeEvent extends EventObject {
	private int mouseMode;

	public MouseModeEvent(Object source, int _mouseMode) {
		super(source);
		mouseMode = _mouseMode;
	}

	public int getMouseMode() {
		return mouseMode;
	}
}
