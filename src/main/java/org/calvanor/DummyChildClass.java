/*
 * A serializable bean with one property per simple value kind, each held in a protected field
 * behind a get/set pair. ObjectView reads these pairs by reflection and builds one input per
 * property, choosing a check box, date field, combo box, option group or text field from the type
 * and name. The two settings methods have no get prefix, so they shape the form without becoming
 * inputs.
 */
package org.calvanor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.vaadin.objectview.ObjectView;

// Object view domain class; DummyClass extends it, and its instances are stored and served
public class DummyChildClass implements Serializable {

	private static final long serialVersionUID = 0L;

	/**
	 * Hides the object's form while set.
	 */
	protected boolean invisible = false;
	/**
	 * Null lays the form out vertically.
	 */
	protected ObjectView.LayoutType layoutType = null;
	/**
	 * Read through getBooleanValue, not an is-getter, because only get-prefixed methods become
	 * properties; ObjectView shows it as a check box.
	 */
	protected boolean booleanValue;
	// The null character cannot be written as XML, so the default is a letter
	protected char charValue = 'a';
	protected byte byteValue;
	protected short shortValue;
	/**
	 * Numbers, big numbers and strings get text fields that turn empty text into null and refuse
	 * text that does not convert to the type.
	 */
	protected int intValue;
	protected long longValue;
	protected float floatValue;
	protected double doubleValue;
	protected BigDecimal bigDecimalValue;
	protected BigInteger bigIntegerValue;
	protected String stringValue;
	/**
	 * The optional prefix keeps this text field from being marked required, unlike the one for
	 * stringValue.
	 */
	protected String optionalStringValue;
	protected Date dateValue;
	/**
	 * Shown as a combo box filled with the EnumValue constants, since no valuesEnumValue method
	 * supplies other items.
	 */
	protected EnumValue enumValue;
	/**
	 * The group prefix makes it an option group of the same constants.
	 */
	protected EnumValue groupEnumValue;

	/**
	 * Matched by the convention pattern, so it is neither a field nor a button.
	 */
	public ObjectView.LayoutType layoutType() {
		return layoutType;
	}

	/**
	 * Read only while the form is built, so a later change shows only after its path is refreshed.
	 */
	public boolean invisible() {
		return invisible;
	}

	public void setBooleanValue(boolean booleanValue) {
		this.booleanValue = booleanValue;
	}

	public boolean getBooleanValue() {
		return booleanValue;
	}

	public void setCharValue(char charValue) {
		this.charValue = charValue;
	}

	public char getCharValue() {
		return charValue;
	}

	public void setByteValue(byte byteValue) {
		this.byteValue = byteValue;
	}

	public byte getByteValue() {
		return byteValue;
	}

	public void setShortValue(short shortValue) {
		this.shortValue = shortValue;
	}

	public short getShortValue() {
		return shortValue;
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	public int getIntValue() {
		return intValue;
	}

	public void setLongValue(long longValue) {
		this.longValue = longValue;
	}

	public long getLongValue() {
		return longValue;
	}

	public void setFloatValue(float floatValue) {
		this.floatValue = floatValue;
	}

	public float getFloatValue() {
		return floatValue;
	}

	public void setDoubleValue(double doubleValue) {
		this.doubleValue = doubleValue;
	}

	public double getDoubleValue() {
		return doubleValue;
	}

	public void setBigDecimalValue(BigDecimal bigDecimalValue) {
		this.bigDecimalValue = bigDecimalValue;
	}

	public BigDecimal getBigDecimalValue() {
		return bigDecimalValue;
	}

	public void setBigIntegerValue(BigInteger bigIntegerValue) {
		this.bigIntegerValue = bigIntegerValue;
	}

	public BigInteger getBigIntegerValue() {
		return bigIntegerValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setOptionalStringValue(String optionalStringValue) {
		this.optionalStringValue = optionalStringValue;
	}

	public String getOptionalStringValue() {
		return optionalStringValue;
	}

	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}

	public Date getDateValue() {
		return dateValue;
	}

	public void setEnumValue(EnumValue enumValue) {
		this.enumValue = enumValue;
	}

	public EnumValue getEnumValue() {
		return enumValue;
	}

	public void setGroupEnumValue(EnumValue groupEnumValue) {
		this.groupEnumValue = groupEnumValue;
	}

	public EnumValue getGroupEnumValue() {
		return groupEnumValue;
	}
}
