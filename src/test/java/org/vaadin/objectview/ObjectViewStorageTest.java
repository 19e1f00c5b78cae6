package org.vaadin.objectview;

import static org.junit.Assert.assertEquals;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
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
	public static class Holder
	{
		Date dateValue;
		EnumValue enumValue;
		BigDecimal bigDecimalValue;
		BigInteger bigIntegerValue;
		byte byteValue;
		short shortValue;
		List<DummyChildClass> children;

		public String id () { return "holder"; }
		public Date getDateValue () { return dateValue; }
		public void setDateValue (Date dateValue) { this.dateValue = dateValue; }
		public EnumValue getEnumValue () { return enumValue; }
		public void setEnumValue (EnumValue enumValue) { this.enumValue = enumValue; }
		public BigDecimal getBigDecimalValue () { return bigDecimalValue; }
		public void setBigDecimalValue (BigDecimal bigDecimalValue) { this.bigDecimalValue = bigDecimalValue; }
		public BigInteger getBigIntegerValue () { return bigIntegerValue; }
		public void setBigIntegerValue (BigInteger bigIntegerValue) { this.bigIntegerValue = bigIntegerValue; }
		public byte getByteValue () { return byteValue; }
		public void setByteValue (byte byteValue) { this.byteValue = byteValue; }
		public short getShortValue () { return shortValue; }
		public void setShortValue (short shortValue) { this.shortValue = shortValue; }
		public List<DummyChildClass> getChildren () { return children; }
		public void setChildren (List<DummyChildClass> children) { this.children = children; }
	}

	@Test
	public void valuesSurviveTheStore () throws Exception
	{
		System.setProperty ("objectview.storage", Files.createTempDirectory ("storage").toString ());
		ObjectView view = new ObjectView ();
		view.setup (new DummyObjectView (), Locale.ENGLISH, null);
		Holder holder = new Holder ();
		holder.dateValue = new Date (1234567890000L);
		holder.enumValue = EnumValue.ENUM3;
		holder.bigDecimalValue = new BigDecimal ("12345678901234567890.5");
		holder.bigIntegerValue = new BigInteger ("123456789012345678901234");
		holder.byteValue = -7;
		holder.shortValue = 30000;
		DummyChildClass child = new DummyChildClass ();
		child.setStringValue ("item");
		child.setCharValue ('c');
		child.setLongValue (1L << 40);
		holder.children = new ArrayList<DummyChildClass> ();
		holder.children.add (child);

		Map<String, ObjectView.FieldInfo> fieldInfoMap = view.getFieldInfoMap (Holder.class);
		Resource resource = view.storage.makeRdfResource (ModelFactory.createDefaultModel (), holder, fieldInfoMap, false, false);
		Holder copy = (Holder) view.storage.makeObject (Holder.class, fieldInfoMap, resource);

		assertEquals (holder.dateValue, copy.dateValue);
		assertEquals (EnumValue.ENUM3, copy.enumValue);
		assertEquals (holder.bigDecimalValue, copy.bigDecimalValue);
		assertEquals (holder.bigIntegerValue, copy.bigIntegerValue);
		assertEquals (-7, copy.byteValue);
		assertEquals (30000, copy.shortValue);
		assertEquals (1, copy.children.size ());
		assertEquals ("item", copy.children.get (0).getStringValue ());
		assertEquals ('c', copy.children.get (0).getCharValue ());
		assertEquals (1L << 40, copy.children.get (0).getLongValue ());
	}
}
