package org.calvanor;

import org.vaadin.objectview.ObjectViewWebFilter;

// ObjectView servlet filter class
public class DummyWebFilter extends ObjectViewWebFilter {

	private static final long serialVersionUID = 0L;

	// Top level object view
	@Override
	public Object getObject() {
		// A new view object is built on each call rather than shared.
		return new DummyObjectView();
	}
}
