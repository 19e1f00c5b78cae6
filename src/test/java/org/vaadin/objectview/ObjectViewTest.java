/*
 * UI tests of ObjectView built on the DummyObjectView fixture. Each test builds a fresh view over
 * a fresh fixture and looks up generated components in view.components by dotted path. It then
 * sets values, clicks buttons or calls executors by path, and checks both the backing DummyClass
 * object and the component state. One temporary storage directory is shared by every test in the
 * class.
 */
package org.vaadin.objectview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.nio.file.Files;
import java.util.Locale;

import org.calvanor.DummyChildClass;
import org.calvanor.DummyClass;
import org.calvanor.DummyObjectView;
import org.calvanor.EnumValue;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectViewTest
{
	/**
	 * Prefix of the component keys for the first tab; component("intValue") looks up
	 * "DummyObjectView.tabList.DummyClass.intValue".
	 */
	static final String CLASS_PATH = "DummyObjectView.tabList.DummyClass.";

	ObjectView view;
	DummyClass dummyClass;

	@BeforeClass
	public static void storage () throws Exception
	{
		// Runs once before all tests, so every test in this class uses the same directory.
		System.setProperty ("objectview.storage", Files.createTempDirectory ("storage").toString ());
	}

	@Before
	public void setup () throws Exception
	{
		DummyObjectView root = new DummyObjectView ();
		// Taken from the fixture before setup, so tests read back the very object the view edits.
		dummyClass = (DummyClass) root.getTabList ().get (0);
		view = new ObjectView ();
		view.setup (root, Locale.ENGLISH, null);
	}

	Component component (String name)
	{
		// Gives null for a name that has no generated component.
		return view.components.get (CLASS_PATH + name);
	}

	@SuppressWarnings ("unchecked")
	AbstractField<Object> field (String name)
	{
		// Unchecked cast; components that are not fields, such as a Label, fail with
		// ClassCastException on use.
		return (AbstractField<Object>) component (name);
	}

	static Button button (HasComponents parent, String caption)
	{
		// Depth-first search: each child is checked before its own children, the first match in
		// iteration order wins, and null means no button has that caption.
		for (Component component:parent)
		{
			if (component instanceof Button && caption.equals (component.getCaption ())) return (Button) component;
			Button button = component instanceof HasComponents ? button ((HasComponents) component, caption) : null;
			if (button != null) return button;
		}
		return null;
	}

	@Test
	public void mainWindowShowsTabsOfForms ()
	{
		TabSheet tabSheet = (TabSheet) view.components.get ("DummyObjectView.tabList");
		assertEquals (2, tabSheet.getComponentCount ());
		assertEquals ("Dummy class", tabSheet.getTab (0).getCaption ());
		assertEquals ("Dummy child class", tabSheet.getTab (1).getCaption ());
		assertTrue (tabSheet.getTab (0).getComponent () instanceof FormLayout);
		assertTrue (component ("child") instanceof HorizontalLayout);
		assertEquals ("Integer value", component ("intValue").getCaption ());
	}

	@Test
	public void typedInputsConvertAndSet ()
	{
		AbstractField<Object> intValue = field ("intValue");
		// The field takes text and converts it: "12" sets the int to 12, while "abc" fails
		// conversion, leaves 12 in place and marks the field invalid.
		intValue.setValue ("12");
		assertEquals (12, dummyClass.getIntValue ());
		intValue.setValue ("abc");
		assertEquals (12, dummyClass.getIntValue ());
		assertFalse (intValue.isValid ());
		assertNotNull (intValue.getErrorMessage ());

		// A two-character string cannot become a char, so the value stays at its initial 'a'.
		field ("charValue").setValue ("xy");
		assertEquals ('a', dummyClass.getCharValue ());
		field ("charValue").setValue ("q");
		assertEquals ('q', dummyClass.getCharValue ());
		field ("bigDecimalValue").setValue ("1.25");
		// Compared as text because BigDecimal.equals also compares scale; "1.25" keeps scale 2.
		assertEquals ("1.25", dummyClass.getBigDecimalValue ().toString ());

		assertTrue (component ("booleanValue") instanceof CheckBox);
		assertTrue (component ("dateValue") instanceof DateField);
		assertTrue (component ("enumValue") instanceof ComboBox);
		assertTrue (component ("groupEnumValue") instanceof OptionGroup);
		assertTrue (((ListSelect) component ("enumSet")).isMultiSelect ());
		assertTrue (((OptionGroup) component ("groupEnumSet")).isMultiSelect ());
		assertTrue (component ("stringReadOnlyValue").isReadOnly ());
		assertEquals ("ÖÄÅöäå", ((Label) component ("textValue")).getValue ());
		assertTrue (field ("stringValue").isRequired ());
		assertFalse (field ("optionalStringValue").isRequired ());
		assertTrue (component ("stringValue") instanceof TextField);

		field ("enumValue").setValue (EnumValue.ENUM3);
		assertEquals (EnumValue.ENUM3, dummyClass.getEnumValue ());
		// The button's action writes "Stored" into the object, and the field shows it, so changes
		// made by actions reach the UI.
		button (view.getContent (), "Store").click ();
		assertEquals ("Stored", field ("stringValue").getValue ());
	}

	@Test
	public void editCallbacksShowAndHide ()
	{
		// Dependent components toggle with the value: true shows and false hides, "a" shows and
		// "b" hides, and ENUM4 shows the enum child.
		assertFalse (component ("booleanValueChild").isVisible ());
		field ("booleanValue").setValue (true);
		assertTrue (component ("booleanValueChild").isVisible ());
		field ("booleanValue").setValue (false);
		assertFalse (component ("booleanValueChild").isVisible ());

		field ("stringValue").setValue ("a");
		assertTrue (component ("stringValueChild").isVisible ());
		field ("stringValue").setValue ("b");
		assertFalse (component ("stringValueChild").isVisible ());

		field ("enumValue").setValue (EnumValue.ENUM4);
		assertTrue (component ("enumValueChild").isVisible ());

		// The list starts visible and hides once its invisibility flag is set; the read-only list
		// behaves the same way.
		assertTrue (component ("list").isVisible ());
		field ("listInvisible").setValue (true);
		assertFalse (component ("list").isVisible ());
		field ("listReadOnlyInvisible").setValue (true);
		assertFalse (component ("listReadOnly").isVisible ());
	}

	@Test
	public void localeSwitchesCaptions ()
	{
		assertEquals ("en", dummyClass.getLocale ());
		// Changing the locale field rebuilds captions in the new language for tabs, fields and
		// buttons; setting "en" again restores the English text.
		field ("locale").setValue ("fi");
		TabSheet tabSheet = (TabSheet) view.components.get ("DummyObjectView.tabList");
		assertEquals ("Testiluokka", tabSheet.getTab (0).getCaption ());
		assertEquals ("Kokonaisluku", component ("intValue").getCaption ());
		assertEquals ("Tallenna", button (view.getContent (), "Tallenna").getCaption ());
		field ("locale").setValue ("en");
		assertEquals ("Integer value", component ("intValue").getCaption ());
	}

	@Test
	public void themeSelectionSetsTheme ()
	{
		// The theme options are changed on the object after setup, so the theme field must be
		// refreshed before "runo" can be chosen.
		dummyClass.themes (new String[] {"reindeer", "runo"});
		view.refresh (CLASS_PATH + "theme");
		field ("theme").setValue ("runo");
		assertEquals ("runo", view.getTheme ());
	}

	@Test
	public void listRowsReachTheObject ()
	{
		// The "list" component is a container holding the table and its Add and Remove buttons;
		// Add appends one new element to the object's list.
		button ((HasComponents) component ("list"), "Add").click ();
		assertEquals (1, dummyClass.getList ().size ());
		Table table = (Table) ((HasComponents) component ("list")).iterator ().next ();
		@SuppressWarnings ("unchecked")
		AbstractField<Object> cell = (AbstractField<Object>) table.getItem (0).getItemProperty ("intValue").getValue ();
		cell.setValue ("7");
		assertEquals (7, dummyClass.getList ().get (0).getIntValue ());

		// Adding to the list directly bypasses the view, so a refresh is needed for the table to
		// show the row; here the component is the table itself, and its cells are read-only.
		dummyClass.getListReadOnly ().add (new DummyChildClass ());
		view.refresh (CLASS_PATH + "listReadOnly");
		Table readOnly = (Table) component ("listReadOnly");
		assertTrue (((Component) readOnly.getItem (0).getItemProperty ("intValue").getValue ()).isReadOnly ());

		// Remove acts on the selected row, so row 0 is selected first; the other lists must stay
		// untouched.
		table.select (0);
		button ((HasComponents) component ("list"), "Remove").click ();
		assertEquals (0, dummyClass.getList ().size ());
		assertNotNull (dummyClass.getStringList ());
		assertTrue (dummyClass.getFormList ().isEmpty ());
	}

	@Test
	public void linksSelectTabsAndOpenWindows ()
	{
		TabSheet tabSheet = (TabSheet) view.components.get ("DummyObjectView.tabList");
		((Button) component ("linkVolatileDummyChildClass")).click ();
		assertEquals ("Dummy child class", tabSheet.getTab (tabSheet.getSelectedTab ()).getCaption ());
		assertTrue (view.getWindows ().isEmpty ());
		((Button) component ("linkVolatileDummyWindow")).click ();
		Window window = view.getWindows ().iterator ().next ();
		assertEquals ("Dummy window", window.getCaption ());
	}

	@Test
	public void storeSearchAndRemove () throws Exception
	{
		dummyClass.getChild ().setStringValue ("stored child");
		// callExecutor runs a named action by path: store sets "Stored", search refills the
		// read-only list and its table from storage, and remove sets "Removed", after which a
		// search finds nothing.
		view.callExecutor (CLASS_PATH + "childStore");
		assertEquals ("Stored", dummyClass.getStringValue ());
		view.callExecutor (CLASS_PATH + "childSearch");
		assertEquals (1, dummyClass.getListReadOnly ().size ());
		assertEquals ("stored child", dummyClass.getListReadOnly ().get (0).getStringValue ());
		assertEquals (1, ((Table) component ("listReadOnly")).size ());
		view.callExecutor (CLASS_PATH + "childRemove");
		assertEquals ("Removed", dummyClass.getStringValue ());
		view.callExecutor (CLASS_PATH + "childSearch");
		assertEquals (0, dummyClass.getListReadOnly ().size ());
	}
}
