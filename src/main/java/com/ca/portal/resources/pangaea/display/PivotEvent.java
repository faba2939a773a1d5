/*
 * An event pairing a source display with a new Pivot for PivotListener callbacks.
 */
package com.ca.portal.resources.pangaea.display;

import com.ca.portal.resources.pangaea.model.Pivot;

import java.util.EventObject;

public class PivotEvent extends EventObject {
	private Pivot pivot;

	public PivotEvent(Object source, Pivot _pivot) {
		super(source);
		pivot = _pivot;
	}

	public Pivot getPivot() {
		return pivot;
	}
}
