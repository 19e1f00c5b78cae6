/*
 * DummyClass holds a form's worth of editable values and child objects and exposes each through
 * getter and setter pairs, with edit, values and invisible companion methods beside them. The edit
 * methods change a child's invisible flag or a list's visibility flag and return an array holding
 * a dotted path under DummyObjectView. The service and client methods share mutable state:
 * setChildSearch copies into listReadOnly, and setChildRetrieveSearch copies into responseList.
 * While responseList is non-empty, getChildStore and getChildAddStore return it instead of
 * building a fresh list. Each retrieve-search list holds requestChild, and each search list holds
 * child.
 */
package org.calvanor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.vaadin.objectview.ObjectView;

// Object view domain class
public class DummyClass extends DummyChildClass {

	private static final long serialVersionUID = 0L;
	
	/**
	 * Selects the results of clientMessageType and clientRequestType.
	 */
	protected static enum WebClientType {
		REST_JSON, REST_XML, SOAP_XML
	}

	/**
	 * Static, so every instance shares this array, and valuesLocale returns it directly, so any
	 * change to its elements reaches all instances.
	 */
	protected static String[] valuesLocale = { "en", "fi" };
	/**
	 * Stays null until themes is called, so valuesTheme returns null before then.
	 */
	protected String[] themeValues = null;
	protected String locale = null;
	protected String theme = null;
	/**
	 * No setter exists, so this stays fixed at its initial text.
	 */
	protected String stringReadOnlyValue = "Read only";
	/**
	 * The constructor fills both sets, and their setters replace the contents in place, so each
	 * getter keeps returning the same set object.
	 */
	protected DummyClassEnumSet enumSet = new DummyClassEnumSet();
	protected DummyClassEnumSet groupEnumSet = new DummyClassEnumSet();
	protected DummyChildClass child = new DummyChildClass();
	/**
	 * Null until setChildRequest is called; while it is null, getChildRetrieveSearch returns an
	 * empty list.
	 */
	protected DummyChildClass requestChild = null;
	/**
	 * The constructor hides these three children, and their edit methods show or hide them again.
	 */
	protected DummyChildClass booleanValueChild = new DummyChildClass();
	protected DummyChildClass stringValueChild = new DummyChildClass();
	protected DummyChildClass enumValueChild = new DummyChildClass();
	/**
	 * Null until setList or setFormList or setStringList is called.
	 */
	protected DummyChildClassList list = null;
	/**
	 * Its contents are replaced only by setChildResponse.
	 */
	protected DummyChildClassList listReadOnly = new DummyChildClassList();
	/**
	 * Filled by setChildRetrieveSearch; getChildStore and getChildAddStore return it whenever it
	 * holds at least one element.
	 */
	protected DummyChildClassList responseList = new DummyChildClassList();
	protected DummyFormClassList formList = null;
	protected StringList stringList = null;
	protected boolean listInvisible = false;
	protected boolean listReadOnlyInvisible = false;
	/**
	 * With this default, clientMessageType gives "application/json" and clientRequestType gives
	 * "REST".
	 */
	protected WebClientType webClientType = WebClientType.REST_JSON;
	/**
	 * Each link pairs a short name with a dotted path under DummyObjectView.
	 */
	protected DummyLink dummyChildClassLink = new DummyLink("DummyChildClass",
			"DummyObjectView.tabList.DummyChildClass");
	protected DummyLink dummyWindowLink = new DummyLink("dummyWindow", "DummyObjectView.dummyWindow");
	protected DummyLink dummyApplicationWindowLink = new DummyLink("dummyApplicationWindow",
			"DummyObjectView.dummyApplicationWindow");

	/**
	 * A HashSet, so adding an enum value that is already present leaves the set unchanged.
	 */
	public static class DummyClassEnumSet extends HashSet<EnumValue> {
		private static final long serialVersionUID = 0L;
	}

	public static class DummyChildClassList extends ArrayList<DummyChildClass> {
		private static final long serialVersionUID = 0L;
	}

	public static class DummyFormClassList extends ArrayList<DummyFormClass> {
		private static final long serialVersionUID = 0L;
	}
	
	public static class StringList extends ArrayList<String> {
		private static final long serialVersionUID = 0L;
	}

	/**
	 * Sets the initial state: a horizontal layout for child, all three conditional children
	 * hidden, and two values in each enum set.
	 */
	public DummyClass() {
		// Initialize test objects
		child.layoutType = ObjectView.LayoutType.HORIZONTAL_LAYOUT;
		booleanValueChild.invisible = true;
		stringValueChild.invisible = true;
		enumValueChild.invisible = true;
		enumSet.add(EnumValue.ENUM2);
		enumSet.add(EnumValue.ENUM4);
		groupEnumSet.add(EnumValue.ENUM1);
		groupEnumSet.add(EnumValue.ENUM3);
	}

	// Field values
	public void themes(String[] themeValues) {
		this.themeValues = themeValues;
	}

	@Override
	public ObjectView.LayoutType layoutType() {
		return ObjectView.LayoutType.FORM_LAYOUT;
	}

	// Keep only the language part of a Java locale such as "en_US"
	public void setLocale(String locale) {
		// A null argument leaves the stored locale unchanged.
		if (locale != null) {
			// Splits on "_", so "en_US" stores "en" and "fi" stores "fi". An empty string, or one
			// made only of underscores, has no token, and nextToken then throws
			// NoSuchElementException.
			StringTokenizer tokens = new StringTokenizer(locale, "_");
			this.locale = tokens.nextToken();
		}
	}

	public String getLocale() {
		return locale;
	}

	/**
	 * Returns an empty array and changes nothing.
	 */
	public String[] editLocale(String locale) {
		return new String[] {};
	}

	public String[] valuesLocale() {
		return valuesLocale;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getTheme() {
		return theme;
	}

	public String[] editTheme(String theme) {
		return new String[] {};
	}

	/**
	 * Returns the array given to themes, without copying it.
	 */
	public String[] valuesTheme() {
		return themeValues;
	}

	public String getTextValue() {
		return "ÖÄÅöäå";
	}

	@Override
	public void setBooleanValue(boolean booleanValue) {
		this.booleanValue = booleanValue;
	}

	@Override
	public boolean getBooleanValue() {
		return booleanValue;
	}

	// Show the child only when the value is set
	public String[] editBooleanValue(boolean value) {
		// true makes the child visible and false hides it.
		booleanValueChild.invisible = !value;
		return new String[] { "DummyObjectView.tabList.DummyClass.booleanValueChild" };
	}

	public void setBooleanValueChild(DummyChildClass booleanValueChild) {
		this.booleanValueChild = booleanValueChild;
	}

	public DummyChildClass getBooleanValueChild() {
		return booleanValueChild;
	}

	@Override
	public void setCharValue(char charValue) {
		this.charValue = charValue;
	}

	@Override
	public char getCharValue() {
		return charValue;
	}

	@Override
	public void setByteValue(byte byteValue) {
		this.byteValue = byteValue;
	}

	@Override
	public byte getByteValue() {
		return byteValue;
	}

	@Override
	public void setShortValue(short shortValue) {
		this.shortValue = shortValue;
	}

	@Override
	public short getShortValue() {
		return shortValue;
	}

	@Override
	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	@Override
	public int getIntValue() {
		return intValue;
	}

	@Override
	public void setLongValue(long longValue) {
		this.longValue = longValue;
	}

	@Override
	public long getLongValue() {
		return longValue;
	}

	@Override
	public void setFloatValue(float floatValue) {
		this.floatValue = floatValue;
	}

	@Override
	public float getFloatValue() {
		return floatValue;
	}

	@Override
	public void setDoubleValue(double doubleValue) {
		this.doubleValue = doubleValue;
	}

	@Override
	public double getDoubleValue() {
		return doubleValue;
	}

	@Override
	public void setBigDecimalValue(BigDecimal bigDecimalValue) {
		this.bigDecimalValue = bigDecimalValue;
	}

	@Override
	public BigDecimal getBigDecimalValue() {
		return bigDecimalValue;
	}

	@Override
	public void setBigIntegerValue(BigInteger bigIntegerValue) {
		this.bigIntegerValue = bigIntegerValue;
	}

	@Override
	public BigInteger getBigIntegerValue() {
		return bigIntegerValue;
	}

	@Override
	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	@Override
	public String getStringValue() {
		return stringValue;
	}

	// Show the child only when the value is "a"
	public String[] editStringValue(String value) {
		// Calling equals on the literal makes null safe: a null value, like any value other than
		// "a", hides the child.
		stringValueChild.invisible = !"a".equals(value);
		return new String[] { "DummyObjectView.tabList.DummyClass.stringValueChild" };
	}

	public void setStringValueChild(DummyChildClass stringValueChild) {
		this.stringValueChild = stringValueChild;
	}

	public DummyChildClass getStringValueChild() {
		return stringValueChild;
	}

	@Override
	public void setOptionalStringValue(String optionalStringValue) {
		this.optionalStringValue = optionalStringValue;
	}

	@Override
	public String getOptionalStringValue() {
		return optionalStringValue;
	}

	@Override
	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}

	@Override
	public Date getDateValue() {
		return dateValue;
	}

	@Override
	public void setEnumValue(EnumValue enumValue) {
		this.enumValue = enumValue;
	}

	@Override
	public EnumValue getEnumValue() {
		return enumValue;
	}

	// Show the child only when ENUM4 is selected
	public String[] editEnumValue(EnumValue value) {
		// Called on the constant, so a null value hides the child rather than throwing.
		enumValueChild.invisible = !EnumValue.ENUM4.equals(value);
		return new String[] { "DummyObjectView.tabList.DummyClass.enumValueChild" };
	}

	public void setEnumValueChild(DummyChildClass enumValueChild) {
		this.enumValueChild = enumValueChild;
	}

	public DummyChildClass getEnumValueChild() {
		return enumValueChild;
	}

	@Override
	public void setGroupEnumValue(EnumValue groupEnumValue) {
		this.groupEnumValue = groupEnumValue;
	}

	@Override
	public EnumValue getGroupEnumValue() {
		return groupEnumValue;
	}

	public void setEnumSet(Set<EnumValue> enumValues) {
		// Copies the argument before clearing, so passing back the set from getEnumSet keeps its
		// contents instead of clearing its own source. A null argument throws from addAll.
		DummyClassEnumSet newEnumSet = new DummyClassEnumSet();
		newEnumSet.addAll(enumValues);
		this.enumSet.clear();
		this.enumSet.addAll(newEnumSet);
	}

	public DummyClassEnumSet getEnumSet() {
		return enumSet;
	}

	public void setGroupEnumSet(Set<EnumValue> enumValues) {
		// Uses the same copy-then-clear order as setEnumSet, for the same reason.
		DummyClassEnumSet newGroupEnumSet = new DummyClassEnumSet();
		newGroupEnumSet.addAll(enumValues);
		this.groupEnumSet.clear();
		this.groupEnumSet.addAll(newGroupEnumSet);
	}

	public DummyClassEnumSet getGroupEnumSet() {
		return groupEnumSet;
	}

	public String getStringReadOnlyValue() {
		return stringReadOnlyValue;
	}

	public void setChild(DummyChildClass child) {
		this.child = child;
	}

	public DummyChildClass getChild() {
		return child;
	}

	public DummyChildClassList getListReadOnly() {
		return listReadOnly;
	}

	/**
	 * Reads the same flag as getListReadOnlyInvisible.
	 */
	public boolean invisibleListReadOnly() {
		return listReadOnlyInvisible;
	}

	public void setListReadOnlyInvisible(boolean listReadOnlyInvisible) {
		this.listReadOnlyInvisible = listReadOnlyInvisible;
	}

	public boolean getListReadOnlyInvisible() {
		return listReadOnlyInvisible;
	}

	/**
	 * Sets the flag directly and returns the path of listReadOnly.
	 */
	public String[] editListReadOnlyInvisible(boolean listReadOnlyInvisible) {
		this.listReadOnlyInvisible = listReadOnlyInvisible;
		return new String[] { "DummyObjectView.tabList.DummyClass.listReadOnly" };
	}

	public void setList(DummyChildClassList list) {
		this.list = list;
	}

	public DummyChildClassList getList() {
		return list;
	}

	public boolean invisibleList() {
		return listInvisible;
	}

	public void setListInvisible(boolean listInvisible) {
		this.listInvisible = listInvisible;
	}

	public boolean getListInvisible() {
		return listInvisible;
	}

	/**
	 * Sets the flag directly and returns the path of list.
	 */
	public String[] editListInvisible(boolean listInvisible) {
		this.listInvisible = listInvisible;
		return new String[] { "DummyObjectView.tabList.DummyClass.list" };
	}

	public void setFormList(DummyFormClassList formList) {
		this.formList = formList;
	}

	public DummyFormClassList getFormList() {
		return formList;
	}

	public void setStringList(StringList stringList) {
		this.stringList = stringList;
	}

	public StringList getStringList() {
		return stringList;
	}

	public DummyLink getLinkVolatileDummyChildClass() {
		return dummyChildClassLink;
	}

	public DummyLink getLinkVolatileDummyWindow() {
		return dummyWindowLink;
	}

	public DummyLink getLinkVolatileDummyApplicationWindow() {
		return dummyApplicationWindowLink;
	}

	// Service methods
	public DummyChildClassList getChildStoreSearch() {
		return getChildSearch();
	}

	/**
	 * Goes through setChildSearch and setChildResponse, so the given elements end up in
	 * listReadOnly.
	 */
	public void setChildStoreSearch(DummyChildClassList dummyChildClassList) {
		setChildSearch(dummyChildClassList);
	}

	// Use the previous response if there is one
	public DummyChildClassList getChildStore() {
		// Before any retrieve, responseList is empty, so this returns a new list holding child.
		if (responseList.size() > 0) {
			return responseList;
		}
		return getChildSearch();
	}

	public String[] childStore() {
		// Returns an array whose first element is null and whose second is the path of
		// stringValue, the field just set to "Stored".
		setStringValue("Stored");
		return new String[] { null, "DummyObjectView.tabList.DummyClass.stringValue" };
	}

	public DummyChildClassList getChildSearch() {
		// Builds a new list on each call, but the element is the same child object, not a copy.
		DummyChildClassList dummyChildClassList = new DummyChildClassList();
		dummyChildClassList.add(child);
		return dummyChildClassList;
	}

	public void setChildSearch(DummyChildClassList dummyChildClassList) {
		// Writes to listReadOnly, not to responseList.
		setChildResponse(dummyChildClassList);
	}

	public String[] childSearch() {
		return new String[] { null, "DummyObjectView.tabList.DummyClass.listReadOnly" };
	}

	public DummyChildClassList getChildRemove() {
		return getChildSearch();
	}

	public String[] childRemove() {
		// Sets stringValue to "Removed", with the same return shape as childStore.
		setStringValue("Removed");
		return new String[] { null, "DummyObjectView.tabList.DummyClass.stringValue" };
	}

	// Client methods
	// Message type: application/json for REST JSON, otherwise none
	public String clientMessageType() {
		// REST_JSON gives "application/json"; REST_XML and SOAP_XML give null.
		return WebClientType.REST_JSON.equals(webClientType) ? "application/json" : null;
	}

	// Request type: REST unless SOAP is selected
	public String clientRequestType() {
		// Only SOAP_XML gives null; both REST types give "REST".
		return WebClientType.SOAP_XML.equals(webClientType) ? null : "REST";
	}

	public String[] editWebClientType(WebClientType webClientType) {
		// Returns null and changes nothing; only setWebClientType changes the field.
		return null;
	}

	public void setWebClientType(WebClientType webClientType) {
		this.webClientType = webClientType;
	}

	public WebClientType getWebClientType() {
		return webClientType;
	}

	public DummyChildClass getChildRequest() {
		// Reads child, while the matching setter writes requestChild, which feeds
		// getChildRetrieveSearch.
		return child;
	}

	public void setChildRequest(DummyChildClass child) {
		this.requestChild = child;
	}

	public DummyChildClassList getChildResponse() {
		return responseList;
	}

	public void setChildResponse(DummyChildClassList dummyChildClassList) {
		// Clears and refills in place, so getListReadOnly keeps returning the same list object.
		listReadOnly.clear();
		listReadOnly.addAll(dummyChildClassList);
	}

	public DummyChildClassList getChildRetrieveSearch() {
		DummyChildClassList dummyChildClassList = new DummyChildClassList();
		// Gives an empty list while requestChild is null and a one-element list once it is set.
		if (requestChild != null) {
			dummyChildClassList.add(requestChild);
		}
		return dummyChildClassList;
	}

	public void setChildRetrieveSearch(DummyChildClassList dummyChildClassList) {
		// After this call, getChildStore and getChildAddStore return responseList for as long as
		// it is non-empty.
		responseList.clear();
		responseList.addAll(dummyChildClassList);
	}

	public String[] childRetrieve() {
		return null;
	}

	public DummyChildClassList getChildUpdateSearch() {
		// The update, add and delete search getters and setters all delegate to the
		// retrieve-search pair, so they read requestChild and write responseList.
		return getChildRetrieveSearch();
	}

	public void setChildUpdateSearch(DummyChildClassList dummyChildClassList) {
		setChildRetrieveSearch(dummyChildClassList);
	}

	public DummyChildClassList getChildUpdateStore() {
		// Delegates to getChildAddStore, so it follows the same responseList-first rule.
		return getChildAddStore();
	}

	public void childUpdate() {
	}

	public DummyChildClassList getChildAddSearch() {
		return getChildRetrieveSearch();
	}

	public void setChildAddSearch(DummyChildClassList dummyChildClassList) {
		setChildRetrieveSearch(dummyChildClassList);
	}

	// Use the previous response if there is one
	public DummyChildClassList getChildAddStore() {
		// For example, with responseList empty and requestChild null, this falls through to an
		// empty list.
		if (responseList.size() > 0) {
			return responseList;
		}
		return getChildRetrieveSearch();
	}

	public void childAdd() {
	}

	public DummyChildClassList getChildDeleteSearch() {
		return getChildRetrieveSearch();
	}

	public void setChildDeleteSearch(DummyChildClassList dummyChildClassList) {
		setChildRetrieveSearch(dummyChildClassList);
	}

	public void childDelete() {
	}

	public String[] childClientRetrieve() {
		// Returns the same shape as childSearch: null first, then the path of listReadOnly.
		return new String[] { null, "DummyObjectView.tabList.DummyClass.listReadOnly" };
	}

	public void childClientUpdate() {

	}

	public void childClientAdd() {

	}

	public void childClientDelete() {

	}
}
