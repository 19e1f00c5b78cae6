/*
 * Tests the RDF storage round trip of ObjectView. An object graph is written into a new Jena model
 * as a resource, using the field info map of its class. That resource is then read back into a new
 * object, and each value is compared with the original. Each test sets the storage property to a
 * fresh temporary directory before it builds and sets up the view. The second test checks that
 * storing a null list field adds nothing to the view's model.
 */
package org.vaadin.objectview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.calvanor.DummyChildClass;
import org.calvanor.DummyObjectView;
import org.calvanor.EnumValue;
import org.junit.Test;

public class ObjectViewStorageTest
{
	/**
	 * Bean that nests a list of child objects beside a string list and a string array, so one
	 * round trip covers nested objects, collections and arrays.
	 */
	public static class Holder
	{
		List<DummyChildClass> children;
		List<String> tags;
		String[] names;

		public String id () { return "holder"; }
		public List<DummyChildClass> getChildren () { return children; }
		public void setChildren (List<DummyChildClass> children) { this.children = children; }
		public List<String> getTags () { return tags; }
		public void setTags (List<String> tags) { this.tags = tags; }
		public String[] getNames () { return names; }
		public void setNames (String[] names) { this.names = names; }
	}

	@Test
	public void valuesSurviveTheStore () throws Exception
	{
		System.setProperty ("objectview.storage", Files.createTempDirectory ("storage").toString ());
		ObjectView view = new ObjectView ();
		view.setup (new DummyObjectView (), Locale.ENGLISH, null);
		DummyChildClass child = new DummyChildClass ();
		// The values sit at type edges: a negative byte, a short near its 32767 limit, 2^40 beyond
		// int range, a BigDecimal with more digits than a long holds, and a 24-digit BigInteger.
		child.setDateValue (new Date (1234567890000L));
		child.setEnumValue (EnumValue.ENUM3);
		child.setBigDecimalValue (new BigDecimal ("12345678901234567890.5"));
		child.setBigIntegerValue (new BigInteger ("123456789012345678901234"));
		child.setByteValue ((byte) -7);
		child.setShortValue ((short) 30000);
		child.setLongValue (1L << 40);
		child.setCharValue ('c');
		Holder holder = new Holder ();
		holder.children = new ArrayList<DummyChildClass> ();
		holder.children.add (child);
		// Arrays.asList gives a fixed-size list, and List equality compares elements, so the
		// restored list may be of any List class.
		holder.tags = Arrays.asList ("x", "y");
		holder.names = new String[] {"first", "second"};

		Map<String, ObjectView.FieldInfo> fieldInfoMap = view.getFieldInfoMap (Holder.class);
		// The resource goes into a newly created default model rather than one taken from the
		// view.
		Resource resource = view.storage.makeRdfResource (ModelFactory.createDefaultModel (), holder, fieldInfoMap, false, false);
		Holder holderCopy = (Holder) view.storage.makeObject (Holder.class, fieldInfoMap, resource);
		DummyChildClass copy = holderCopy.children.get (0);

		assertEquals (child.getDateValue (), copy.getDateValue ());
		assertEquals (EnumValue.ENUM3, copy.getEnumValue ());
		assertEquals (child.getBigDecimalValue (), copy.getBigDecimalValue ());
		assertEquals (child.getBigIntegerValue (), copy.getBigIntegerValue ());
		// The byte, short and char arguments widen to long, so assertEquals(long, long) compares
		// them numerically, for example -7 against -7L.
		assertEquals (-7, copy.getByteValue ());
		assertEquals (30000, copy.getShortValue ());
		assertEquals (1L << 40, copy.getLongValue ());
		assertEquals ('c', copy.getCharValue ());
		assertEquals (holder.tags, holderCopy.tags);
		// Arrays do not define equals by content, so the names are compared element by element.
		assertArrayEquals (holder.names, holderCopy.names);
	}

	@Test
	public void nullStoreListStoresNothing () throws Exception
	{
		System.setProperty ("objectview.storage", Files.createTempDirectory ("storage").toString ());
		ObjectView view = new ObjectView ();
		view.setup (new DummyObjectView (), Locale.ENGLISH, null);
		// A new Holder has a null children list, and the model must stay empty after that field is
		// stored.
		view.storage.storeData (new Holder (), "children", view.getFieldInfoMap (Holder.class), false);
		assertTrue (view.storage.model.isEmpty ());
	}
}
