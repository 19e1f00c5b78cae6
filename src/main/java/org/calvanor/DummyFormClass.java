package org.calvanor;

import java.io.Serializable;

// Object view domain class shown as one form of a form list
public class DummyFormClass implements Serializable {

	private static final long serialVersionUID = 0L;

	/**
	 * Neither name starts with "optional", so both inputs are marked required.
	 */
	protected String name = null;
	protected int count = 0;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
