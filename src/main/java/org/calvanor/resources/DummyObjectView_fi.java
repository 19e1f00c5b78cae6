/*
 * A subclass of DummyObjectView that passes either its own fixed properties path or a caller-given
 * name up the constructor chain.
 */
package org.calvanor.resources;

import java.io.IOException;

public class DummyObjectView_fi extends DummyObjectView
{
	public DummyObjectView_fi () throws IOException
	{
		super ("/org/calvanor/resources/DummyObjectView_fi.properties");
	}

	public DummyObjectView_fi (String baseName) throws IOException
	{
		super (baseName);
	}
}
