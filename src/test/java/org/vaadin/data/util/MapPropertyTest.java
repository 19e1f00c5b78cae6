/*
 * Checks MapProperty over the key "day" of a map, declared as Date with java.sql.Date as the value
 * class. Writing a Date stores it in the map, and reading returns a java.sql.Date. The test also
 * covers value and read-only events, rejection of writes while read-only, and serialization that
 * keeps both the value and the read-only state.
 */
package org.vaadin.data.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vaadin.data.Property;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MapPropertyTest
{
	@Test
	public void propertyOverOneKey () throws Exception
	{
		Map<String, Object> map = new HashMap<String, Object> ();
		MapProperty property = new MapProperty (map, "day", Date.class, java.sql.Date.class);
		List<Object> changes = new ArrayList<Object> ();
		property.addValueChangeListener (event -> changes.add (event.getProperty ().getValue ()));
		property.addReadOnlyStatusChangeListener (event -> changes.add ("readOnly"));

		// 86400000 ms is one day, so the stored and the read values compare by that same time.
		property.setValue (new Date (86400000L));
		assertEquals (new Date (86400000L), map.get ("day"));
		assertEquals (java.sql.Date.class, property.getValue ().getClass ());
		// The single entry is the value-change event of the write above.
		assertEquals (1, changes.size ());

		property.setReadOnly (true);
		try
		{
			property.setValue (new Date ());
			fail ();
		}
		catch (Property.ReadOnlyException exception)
		{
			// Entry 1 is the read-only status event; the rejected write adds no value event before
			// it.
			assertEquals ("readOnly", changes.get (1));
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
		new ObjectOutputStream (bytes).writeObject (property);
		MapProperty copy = (MapProperty) new ObjectInputStream (new ByteArrayInputStream (bytes.toByteArray ())).readObject ();
		assertEquals (new java.sql.Date (86400000L), copy.getValue ());
		assertTrue (copy.isReadOnly ());
	}
}
