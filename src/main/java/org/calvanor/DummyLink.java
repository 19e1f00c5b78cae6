package org.calvanor;

// Link shown by its name; the object view navigates to its name path when it is clicked
public class DummyLink {

	/**
	 * Read through getName and getPath by reflection when a field name starts with "link".
	 */
	protected String name = null;
	protected String path = null;

	public DummyLink(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
