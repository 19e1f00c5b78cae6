package org.calvanor;

import java.util.ArrayList;

// Top level object of the object view
public class DummyObjectView {

	/**
	 * Subclassed so that elementType() finds Object in the generic superclass. The "tab" prefix
	 * shows each item as a tab.
	 */
	public static class TabList extends ArrayList<Object> {
		private static final long serialVersionUID = 0L;
	}

	protected TabList tabList = new TabList();
	/**
	 * A name ending in Window opens a sub-window; one ending in ApplicationWindow opens a browser
	 * window.
	 */
	protected DummyFormClass dummyWindow = new DummyFormClass();
	protected DummyChildClass dummyApplicationWindow = new DummyChildClass();

	public DummyObjectView() {
		tabList.add(new DummyClass());
		tabList.add(new DummyChildClass());
	}

	public TabList getTabList() {
		return tabList;
	}

	public DummyFormClass getDummyWindow() {
		return dummyWindow;
	}

	public DummyChildClass getDummyApplicationWindow() {
		return dummyApplicationWindow;
	}

	// Namespace of the web service
	public String namespace() {
		return "http://calvanor.org/DummyObjectView";
	}

	// Directory of the TDB store; the system property objectview.storage points it elsewhere
	public String storageDirectory() {
		return System.getProperty("objectview.storage", "storage");
	}
}
