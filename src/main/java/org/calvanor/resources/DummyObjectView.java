/*
 * A resource bundle subclass whose no-argument constructor passes a fixed properties path to
 * ObjectViewResourceBundle, while the other constructor passes a caller-given name unchanged.
 */
package org.calvanor.resources;

import java.io.IOException;

import org.vaadin.objectview.ObjectViewResourceBundle;

public class DummyObjectView extends ObjectViewResourceBundle
{
	public DummyObjectView () throws IOException
	{
		super ("/org/calvanor/resources/DummyObjectView.properties");
	}

	public DummyObjectView (String baseName) throws IOException
	{
		super (baseName);
	}
}
