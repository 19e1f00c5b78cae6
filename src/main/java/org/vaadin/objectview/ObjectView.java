package org.vaadin.objectview;

import com.vaadin.data.util.AbstractProperty;
import com.vaadin.data.util.converter.Converter;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.LegacyWindow;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.SingleComponentContainer;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.BaseTheme;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.wsdl.WSDLException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import org.apache.axis2.AxisFault;
import org.xml.sax.SAXException;

/**
 * Builds the user interface of an object from its public methods by reflection. Components are
 * addressed by name paths: the root object's simple name, then property names, a tab list item by
 * its class's simple name, e.g. "DummyObjectView.tabList.DummyClass.booleanValue".
 */
public class ObjectView extends LegacyWindow
{
	private static final long serialVersionUID = 0L;

	/**
	 * Answered by an object's layoutType(). Null, or no such method, gives a VerticalLayout.
	 */
	public static enum LayoutType
	{
		FORM_LAYOUT, HORIZONTAL_LAYOUT
	}

	/**
	 * A property of a class: its accessor and mutator, types, and the storage property.
	 */
	public static class FieldInfo
	{
		public Class type = null;
		/** Element type of a list, set or array */
		public Class elementType = null;
		public Method accessor = null;
		public Method mutator = null;
		public boolean isSimple = false;
		public boolean isArray = false;
		public boolean isList = false;
		/** Never stored: the name holds "Volatile" */
		public boolean isVolatile = false;
		/** Fields of the type, or of the element type of a list or array */
		public Map<String, FieldInfo> fieldInfoMap = null;
		public com.hp.hpl.jena.rdf.model.Property property = null;
		public String namePath = null;
	}

	/** Getters with these endings are storage and service plumbing, not fields of the form */
	protected static final Pattern PLUMBING_PATTERN = Pattern.compile (".*(Search|Store|Remove|Request|Response)");
	/** Conventions and client settings, neither fields nor buttons */
	protected static final Pattern CONVENTION_PATTERN = Pattern.compile ("(get|set|edit|values|invisible|client)([A-Z].*)?|layoutType|namespace|storageDirectory|id|themes");
	/**
	 * Group 1 is the base, group 2 marks a client action and group 3 is the operation.
	 * "childClientRetrieve" gives child, Client and Retrieve, because the reluctant base leaves
	 * "Client" to group 2.
	 */
	protected static final Pattern OPERATION_PATTERN = Pattern.compile ("(.+?)(Client)?(Retrieve|Update|Add|Delete)");

	protected Object object = null;
	protected String rootName = null;
	protected ObjectViewStorage storage = null;
	public ObjectViewWebService webService = null;
	protected ResourceBundle resourceBundle = null;
	protected Locale bundleLocale = null;
	/**
	 * Cache of getFieldInfoMap per class.
	 */
	protected Map<Class, Map<String, FieldInfo>> fieldInfoMaps = new HashMap<Class, Map<String, FieldInfo>> ();
	/** Name path of each service operation's method, e.g. "childRetrieve" */
	protected Map<String, String> operationPaths = new TreeMap<String, String> ();
	/** Built component of each name path */
	protected Map<String, Component> components = new HashMap<String, Component> ();
	/** Resource key of each captioned component, tab and window; null for a table's headers only */
	protected Map<Object, String> captionKeys = new WeakHashMap<Object, String> ();

	public ObjectView ()
	{
		super ();
	}

	public ObjectView (String caption)
	{
		super (caption);
	}

	/**
	 * Builds the view of the object; a null locale keeps the window's (the browser's) locale.
	 */
	public void setup (Object object, Locale locale, ServletContext servletContext) throws ClassNotFoundException, IOException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException, SAXException, TransformerException, URISyntaxException, WSDLException
	{
		this.object = object;
		// The object must not be null.
		Class clas = object.getClass ();
		rootName = clas.getSimpleName ();
		if (locale != null) setLocale (locale);

		// Storage must exist before the first getFieldInfoMap call. Storage properties are made
		// only then, and the maps are cached.
		Method storageMethod = getMethod (clas, "storageDirectory"); //$NON-NLS-1$
		if (storageMethod != null) storage = new ObjectViewStorage ((String) storageMethod.invoke (object));

		// Loads the bundle before any caption is taken from it.
		checkLocale ();
		setCaption (caption (rootName));
		captionKeys.put (this, rootName);
		setContent (buildObject (object, rootName));

		Method namespaceMethod = getMethod (clas, "namespace"); //$NON-NLS-1$
		String namespace = namespaceMethod != null ? (String) namespaceMethod.invoke (object) : null;
		// Created last, after buildObject has filled operationPaths and components.
		if (namespace != null) webService = new ObjectViewWebService (this, namespace, servletContext);
	}

	/** The first public method of that name, or null */
	public static Method getMethod (Class clas, String name)
	{
		// getMethods has no fixed order, so with overloads the method found is not fixed either.
		for (Method method:clas.getMethods ())
		{
			if (method.getName ().equals (name)) return method;
		}
		return null;
	}

	protected static String capitalize (String name)
	{
		// The name must not be empty.
		return Character.toUpperCase (name.charAt (0)) + name.substring (1);
	}

	protected static boolean isSimple (Class type)
	{
		// Simple types get one input; other types get a nested form or table.
		return type.isPrimitive () || type.isEnum () || Number.class.isAssignableFrom (type) || type == Boolean.class || type == Character.class || type == String.class || Date.class.isAssignableFrom (type);
	}

	/** Wrapper class of a primitive type */
	protected static Class wrap (Class type)
	{
		// For example, int gives Integer. Reference types come back unchanged.
		return MethodType.methodType (type).wrap ().returnType ();
	}

	/** Element type of a collection from its type parameter or from that of its superclass */
	protected static Class elementType (Type type)
	{
		// Only one-argument types yield a class, so a Map or a type-variable argument gives null.
		// List<String> gives String; TabList reaches ArrayList<Object> and gives Object.
		if (type instanceof ParameterizedType)
		{
			Type[] arguments = ((ParameterizedType) type).getActualTypeArguments ();
			return arguments.length == 1 && arguments[0] instanceof Class ? (Class) arguments[0] : null;
		}
		if (type instanceof Class && ((Class) type).getGenericSuperclass () != null) return elementType (((Class) type).getGenericSuperclass ());
		return null;
	}

	/** The properties of a class by name, from its getters and setters */
	public Map<String, FieldInfo> getFieldInfoMap (Class clas)
	{
		Map<String, FieldInfo> fieldInfoMap = fieldInfoMaps.get (clas);
		if (fieldInfoMap != null) return fieldInfoMap;
		fieldInfoMap = new TreeMap<String, FieldInfo> ();
		// Cached before scanning, so a class that refers to itself gets this same map back instead
		// of recursing without end.
		fieldInfoMaps.put (clas, fieldInfoMap);
		for (Method method:clas.getMethods ())
		{
			String methodName = method.getName ();
			// getClass is excluded through its declaring class. Getters with parameters are
			// skipped.
			if (!methodName.matches ("get[A-Z].*") || method.getParameterTypes ().length > 0 || method.getDeclaringClass () == Object.class) continue;

			// For example, "getBooleanValue" gives "booleanValue".
			String name = Character.toLowerCase (methodName.charAt (3)) + methodName.substring (4);
			FieldInfo fieldInfo = new FieldInfo ();
			fieldInfo.accessor = method;
			fieldInfo.mutator = getMethod (clas, "set" + methodName.substring (3)); //$NON-NLS-1$
			// A setter of the wrong arity, or the wrong overload found first, leaves the property
			// read-only.
			if (fieldInfo.mutator != null && fieldInfo.mutator.getParameterTypes ().length != 1) fieldInfo.mutator = null;
			fieldInfo.type = method.getReturnType ();
			fieldInfo.isSimple = isSimple (fieldInfo.type);
			fieldInfo.isArray = fieldInfo.type.isArray ();
			fieldInfo.isList = List.class.isAssignableFrom (fieldInfo.type);
			fieldInfo.isVolatile = name.contains ("Volatile"); //$NON-NLS-1$
			if (fieldInfo.isArray) fieldInfo.elementType = fieldInfo.type.getComponentType ();
			else if (Collection.class.isAssignableFrom (fieldInfo.type)) fieldInfo.elementType = elementType (method.getGenericReturnType ());
			fieldInfo.namePath = clas.getSimpleName () + "." + name;
			if (storage != null) fieldInfo.property = storage.makeProperty (name, clas);
			Class fieldType = fieldInfo.elementType != null ? fieldInfo.elementType : fieldInfo.type;
			// java.* types such as Locale or Set are not expanded into sub-fields.
			if (!isSimple (fieldType) && !fieldType.getName ().startsWith ("java.")) fieldInfo.fieldInfoMap = getFieldInfoMap (fieldType); //$NON-NLS-1$
			fieldInfoMap.put (name, fieldInfo);
		}
		return fieldInfoMap;
	}

	/** Public no-argument methods shown as buttons, and the service operations, by name */
	protected List<String> getActions (Class clas, boolean operations)
	{
		// Sorted set: buttons come in name order, and overloads collapse to one name.
		Set<String> actions = new TreeSet<String> ();
		for (Method method:clas.getMethods ())
		{
			String name = method.getName ();
			if (method.getParameterTypes ().length > 0 || method.getDeclaringClass () == Object.class || CONVENTION_PATTERN.matcher (name).matches ()) continue;
			// Overrides of Object methods, e.g. toString, are declared by the class itself and are
			// caught only here.
			if (getMethod (Object.class, name) != null) continue;
			Matcher matcher = OPERATION_PATTERN.matcher (name);
			// "childRetrieve" is an operation only when setChildRequest exists. Client variants
			// stay buttons.
			boolean isOperation = matcher.matches () && matcher.group (2) == null && getMethod (clas, "set" + capitalize (matcher.group (1)) + "Request") != null; //$NON-NLS-1$
			if (isOperation == operations) actions.add (name);
		}
		return new ArrayList<String> (actions);
	}

	// Resource bundle

	protected Locale currentLocale ()
	{
		// Falls back from the window to the session, then to the JVM default.
		Locale locale = getLocale ();
		if (locale == null && VaadinSession.getCurrent () != null) locale = VaadinSession.getCurrent ().getLocale ();
		return locale != null ? locale : Locale.getDefault ();
	}

	/**
	 * Reads the resource bundle of the root object (package "resources" beside its class) again
	 * when the window's locale has changed.
	 */
	public void checkLocale ()
	{
		Locale locale = currentLocale ();
		// bundleLocale starts null, so the first call always loads.
		if (locale.equals (bundleLocale)) return;
		bundleLocale = locale;
		Class clas = object.getClass ();
		String baseName = clas.getPackage ().getName () + ".resources." + clas.getSimpleName (); //$NON-NLS-1$
		try
		{
			// No fallback to the JVM default locale's bundle when the requested locale has none.
			resourceBundle = ResourceBundle.getBundle (baseName, locale, clas.getClassLoader (), ResourceBundle.Control.getNoFallbackControl (ResourceBundle.Control.FORMAT_DEFAULT));
		}
		catch (MissingResourceException exception)
		{
			// Without a bundle, every caption is its key.
			resourceBundle = null;
		}
	}

	/** The caption of a resource key, or the key itself */
	public String caption (String key)
	{
		return resourceBundle != null && resourceBundle.containsKey (key) ? resourceBundle.getString (key) : key;
	}

	/**
	 * Captions every component, tab, window and table header again from the resource bundle.
	 */
	public void checkComponents ()
	{
		// Iterates over a copy, since the weak map can drop entries between calls.
		for (Map.Entry<Object, String> entry:new ArrayList<Map.Entry<Object, String>> (captionKeys.entrySet ()))
		{
			Object captioned = entry.getKey ();
			String caption = entry.getValue () != null ? caption (entry.getValue ()) : null;
			// A Tab is captioned even with null. A table with a null key keeps its own caption.
			if (captioned instanceof TabSheet.Tab) ((TabSheet.Tab) captioned).setCaption (caption);
			else if (caption != null) ((Component) captioned).setCaption (caption);
			if (captioned instanceof Table)
			{
				Table table = (Table) captioned;
				for (Object column:table.getVisibleColumns ()) table.setColumnHeader (column, caption ((String) column));
			}
		}
	}

	protected <T extends Component> T captioned (T component, String key)
	{
		component.setCaption (caption (key));
		captionKeys.put (component, key);
		return component;
	}

	// Building the components

	/**
	 * The form of an object: its fields, then a button for each action, laid out as layoutType()
	 * tells and hidden while invisible() answers true.
	 */
	protected Component buildObject (Object object, String namePath) throws IllegalAccessException, InvocationTargetException, InstantiationException
	{
		Class clas = object.getClass ();
		Method themesMethod = getMethod (clas, "themes"); //$NON-NLS-1$
		// themes receives the application's themes before the layout is built.
		if (themesMethod != null && getApplication () instanceof ObjectViewApplication) themesMethod.invoke (object, (Object) ((ObjectViewApplication) getApplication ()).getThemes ());
		Method layoutTypeMethod = getMethod (clas, "layoutType"); //$NON-NLS-1$
		LayoutType layoutType = layoutTypeMethod != null ? (LayoutType) layoutTypeMethod.invoke (object) : null;
		AbstractOrderedLayout layout = layoutType == LayoutType.FORM_LAYOUT ? new FormLayout () : layoutType == LayoutType.HORIZONTAL_LAYOUT ? new HorizontalLayout () : new VerticalLayout ();
		layout.setSpacing (true);

		Map<String, FieldInfo> fieldInfoMap = getFieldInfoMap (clas);
		// The locale starts from the browser's
		FieldInfo localeFieldInfo = fieldInfoMap.get ("locale"); //$NON-NLS-1$
		// Set only while null, as the Locale.toString form, e.g. "en_US".
		if (localeFieldInfo != null && localeFieldInfo.mutator != null && localeFieldInfo.accessor.invoke (object) == null)
			localeFieldInfo.mutator.invoke (object, currentLocale ().toString ());

		for (Map.Entry<String, FieldInfo> entry:fieldInfoMap.entrySet ())
		{
			String name = entry.getKey ();
			if (PLUMBING_PATTERN.matcher (name).matches ()) continue;
			Component component = build (object, entry.getValue (), namePath + "." + name);
			// Windows are not added to the layout; navigate reaches them through the component's
			// parent.
			if (name.startsWith ("link")) layout.addComponent (component); //$NON-NLS-1$
			else if (name.endsWith ("ApplicationWindow")) //$NON-NLS-1$
			{
				LegacyWindow window = captioned (new LegacyWindow (), name);
				window.setName (name);
				window.setContent (component);
			}
			else if (name.endsWith ("Window")) captioned (new Window (null, component), name); //$NON-NLS-1$
			else layout.addComponent (component);
		}
		for (String action:getActions (clas, false))
		{
			String actionPath = namePath + "." + action;
			// Action buttons follow all fields. Each lambda captures its own path.
			layout.addComponent (captioned (new Button (null, event -> execute (actionPath)), action));
		}
		// Operations get no button and are only recorded.
		for (String operation:getActions (clas, true)) operationPaths.put (operation, namePath + "." + operation);

		Method invisibleMethod = getMethod (clas, "invisible"); //$NON-NLS-1$
		layout.setVisible (invisibleMethod == null || !(Boolean) invisibleMethod.invoke (object));
		// Registered so that refresh and navigate can find the layout by path.
		components.put (namePath, layout);
		return layout;
	}

	/**
	 * The component of one property of the owner, hidden while invisible&lt;Field&gt;() answers
	 * true.
	 */
	protected Component build (Object owner, FieldInfo fieldInfo, String namePath) throws IllegalAccessException, InvocationTargetException, InstantiationException
	{
		String name = namePath.substring (namePath.lastIndexOf ('.') + 1);
		Object value = fieldInfo.accessor.invoke (owner);
		if (value == null && fieldInfo.isList && fieldInfo.mutator != null)
		{
			// Null lists are created empty
			value = fieldInfo.type.newInstance ();
			fieldInfo.mutator.invoke (owner, value);
		}
		Component component = null;
		if (name.startsWith ("link") && value != null) //$NON-NLS-1$
		{
			// A link value must have getName and getPath. A null link value falls through to an
			// empty label.
			String linkName = (String) getMethod (value.getClass (), "getName").invoke (value); //$NON-NLS-1$
			String linkPath = (String) getMethod (value.getClass (), "getPath").invoke (value); //$NON-NLS-1$
			Button button = captioned (new Button (null, event -> navigate (linkPath)), linkName);
			button.setStyleName (BaseTheme.BUTTON_LINK);
			component = button;
		}
		else if (name.startsWith ("text")) component = captioned (new Label (value != null ? value.toString () : null), name); //$NON-NLS-1$
		else if (value instanceof List && name.startsWith ("tab")) //$NON-NLS-1$
		{
			TabSheet tabSheet = new TabSheet ();
			for (Object item:(List) value)
			{
				String itemName = item.getClass ().getSimpleName ();
				// The tab's path segment is the item's class simple name. Two items of one class
				// share a path, and resolve returns the last.
				captionKeys.put (tabSheet.addTab (buildObject (item, namePath + "." + itemName), caption (itemName)), itemName);
			}
			component = tabSheet;
		}
		else if (value instanceof List) component = buildList (owner, fieldInfo, (List) value, namePath);
		else if (fieldInfo.isSimple || value instanceof Set) component = buildField (owner, fieldInfo, name, new ValueProperty (owner, fieldInfo, -1));
		else if (value != null) component = captioned ((AbstractOrderedLayout) buildObject (value, namePath), name);
		else component = captioned (new Label (), name);

		// For example, invisibleStringValue() hides the stringValue input.
		Method invisibleMethod = getMethod (owner.getClass (), "invisible" + capitalize (name)); //$NON-NLS-1$
		if (invisibleMethod != null && (Boolean) invisibleMethod.invoke (owner)) component.setVisible (false);
		components.put (namePath, component);
		return component;
	}

	/**
	 * An input of the property's type; a change that converts is set through the mutator, then
	 * edit&lt;Field&gt;(value) runs and the paths it returns are refreshed.
	 */
	protected Component buildField (Object owner, FieldInfo fieldInfo, String name, ValueProperty property) throws IllegalAccessException, InvocationTargetException
	{
		Class type = property.getType ();
		boolean isGroup = name.startsWith ("group"); //$NON-NLS-1$
		// Table cells pass a null fieldInfo: no values method and no caption, because the header
		// names the column.
		Method valuesMethod = fieldInfo != null ? getMethod (owner.getClass (), "values" + capitalize (name)) : null; //$NON-NLS-1$
		AbstractField field = null;
		if (type == Boolean.class) field = new CheckBox ();
		else if (Date.class.isAssignableFrom (type)) field = new PopupDateField ();
		else if (type.isEnum () || valuesMethod != null || Set.class.isAssignableFrom (type))
		{
			AbstractSelect select = isGroup ? new OptionGroup () : Set.class.isAssignableFrom (type) ? new ListSelect () : new ComboBox ();
			Object values = valuesMethod != null ? valuesMethod.invoke (owner) : null;
			Class itemType = Set.class.isAssignableFrom (type) ? fieldInfo.elementType : type;
			// Items come from values<Field>() as an array or collection, else from the enum
			// constants; otherwise the select stays empty.
			if (values instanceof Object[]) select.addItems ((Object[]) values);
			else if (values instanceof Collection) select.addItems ((Collection) values);
			else if (itemType != null && itemType.isEnum ()) select.addItems ((Object[]) itemType.getEnumConstants ());
			select.setMultiSelect (Set.class.isAssignableFrom (type));
			field = select;
		}
		else
		{
			TextField textField = new TextField ();
			// Shows null as empty text. The converter turns empty text back into null.
			textField.setNullRepresentation (""); //$NON-NLS-1$
			textField.setConverter (new TypeConverter (type));
			field = textField;
		}
		field.setPropertyDataSource (property);
		field.setImmediate (true);
		field.setReadOnly (property.isReadOnly ());
		// Read-only inputs, check boxes and "optional" names are never required.
		field.setRequired (!property.isReadOnly () && !(field instanceof CheckBox) && !name.startsWith ("optional")); //$NON-NLS-1$
		AbstractField changedField = field;
		field.addValueChangeListener (event -> {
			// Edit hooks see only values the field accepts.
			if (changedField.isValid ()) changed (owner, name, property.getValue ());
		});
		return fieldInfo != null ? captioned (field, name) : field;
	}

	/**
	 * A list: one form per item for a "form" list, else a table whose columns are the element's
	 * simple properties, or one column of simple elements. With a mutator, items can be added and
	 * removed, and a table's cells edited.
	 */
	protected Component buildList (Object owner, FieldInfo fieldInfo, List list, String namePath) throws IllegalAccessException, InvocationTargetException, InstantiationException
	{
		String name = namePath.substring (namePath.lastIndexOf ('.') + 1);
		boolean isEditable = fieldInfo.mutator != null;
		VerticalLayout layout = new VerticalLayout ();
		Table table = null;
		if (name.startsWith ("form")) //$NON-NLS-1$
		{
			// Form list items are addressed by index, e.g. "Root.forms.2".
			for (int index = 0; index < list.size (); index++) layout.addComponent (buildObject (list.get (index), namePath + "." + index));
		}
		else
		{
			table = new Table ();
			// Page length 0 shows every row without paging.
			table.setPageLength (0);
			table.setSelectable (isEditable);
			List<String> columns = new ArrayList<String> ();
			// With no field map, the element itself is simple and fills one "value" column.
			if (fieldInfo.fieldInfoMap == null) columns.add ("value"); //$NON-NLS-1$
			else for (Map.Entry<String, FieldInfo> entry:fieldInfo.fieldInfoMap.entrySet ())
			{
				if (entry.getValue ().isSimple) columns.add (entry.getKey ());
			}
			for (String column:columns)
			{
				table.addContainerProperty (column, Component.class, null);
				table.setColumnHeader (column, caption (column));
			}
			for (int index = 0; index < list.size (); index++)
			{
				List<Object> cells = new ArrayList<Object> ();
				for (String column:columns)
				{
					// A single column binds the list element; otherwise each simple property of
					// the item.
					ValueProperty property = fieldInfo.fieldInfoMap == null ? new ValueProperty (list, fieldInfo, index) : new ValueProperty (list.get (index), fieldInfo.fieldInfoMap.get (column), -1);
					// Cells are writable only when the list property has a mutator.
					property.setReadOnly (!isEditable || property.isReadOnly ());
					cells.add (buildField (property.owner, null, column, property));
				}
				// The item id is the row index, which the remove button relies on.
				table.addItem (cells.toArray (), index);
			}
			if (!isEditable) return captioned (table, name);
			// Only its headers follow the locale; the layout holds the caption
			captionKeys.put (table, null);
			layout.addComponent (table);
		}
		if (isEditable)
		{
			Table selection = table;
			HorizontalLayout buttons = new HorizontalLayout ();
			buttons.addComponent (captioned (new Button (null, event -> {
				// A String element starts as "". A null elementType cannot be added.
				list.add (newInstance (fieldInfo.elementType));
				refresh (namePath);
			}), "add")); //$NON-NLS-1$
			buttons.addComponent (captioned (new Button (null, event -> {
				// The table's selection is a row index. A form list removes its last item; an
				// empty one does nothing.
				Object index = selection != null ? selection.getValue () : list.isEmpty () ? null : list.size () - 1;
				if (index == null) return;
				// The int cast picks remove(int index), not remove(Object).
				list.remove ((int) (Integer) index);
				refresh (namePath);
			}), "remove")); //$NON-NLS-1$
			layout.addComponent (buttons);
		}
		return captioned (layout, name);
	}

	protected static Object newInstance (Class type)
	{
		try
		{
			return type == String.class ? "" : type.newInstance (); //$NON-NLS-1$
		}
		catch (ReflectiveOperationException exception)
		{
			// Unchecked, since the button listener cannot throw checked exceptions.
			throw new RuntimeException (exception);
		}
	}

	// Paths

	/** The object at a name path */
	public Object resolve (String namePath) throws IllegalAccessException, InvocationTargetException
	{
		String[] names = namePath.split ("\\."); //$NON-NLS-1$
		Object current = object;
		// Index 0 is the root's simple name and is skipped. An unknown name yields null and ends
		// the walk.
		for (int index = 1; index < names.length && current != null; index++)
		{
			String name = names[index];
			if (current instanceof List)
			{
				Object found = null;
				for (Object item:(List) current)
				{
					// The last item of a matching class wins.
					if (item.getClass ().getSimpleName ().equals (name)) found = item;
				}
				// Numeric segments address form list items. An index out of range throws.
				current = found == null && name.matches ("\\d+") ? ((List) current).get (Integer.parseInt (name)) : found;
			}
			else
			{
				FieldInfo fieldInfo = getFieldInfoMap (current.getClass ()).get (name);
				current = fieldInfo != null ? fieldInfo.accessor.invoke (current) : null;
			}
		}
		return current;
	}

	/** Builds the component of a name path again from its object */
	public void refresh (String namePath)
	{
		Component old = components.get (namePath);
		// Paths that were never built are ignored.
		if (old == null) return;
		try
		{
			int dot = namePath.lastIndexOf ('.');
			// A path with no dot is the root and is rebuilt whole.
			Object owner = dot > 0 ? resolve (namePath.substring (0, dot)) : null;
			String name = namePath.substring (dot + 1);
			Component created = null;
			if (owner == null) created = buildObject (object, namePath);
			else if (owner instanceof List) created = buildObject (resolve (namePath), namePath);
			else created = build (owner, getFieldInfoMap (owner.getClass ()).get (name), namePath);
			HasComponents parent = old.getParent ();
			// replaceComponent keeps the component's position in its container.
			if (parent instanceof ComponentContainer) ((ComponentContainer) parent).replaceComponent (old, created);
			// The new tab needs its caption key again, since the old Tab was registered.
			if (parent instanceof TabSheet) captionKeys.put (((TabSheet) parent).getTab (created), name);
			else if (parent instanceof SingleComponentContainer) ((SingleComponentContainer) parent).setContent (created);
		}
		catch (ReflectiveOperationException exception)
		{
			throw new RuntimeException (exception);
		}
	}

	/**
	 * Shows the component of a name path: selects the tabs on the way, opens a sub-window, or
	 * an application window in a browser window of its own.
	 */
	public void navigate (String namePath)
	{
		String prefix = null;
		for (String name:namePath.split ("\\.")) //$NON-NLS-1$
		{
			// Walks each prefix, e.g. "Root", "Root.tabList", "Root.tabList.DummyClass".
			prefix = prefix == null ? name : prefix + "." + name;
			Component component = components.get (prefix);
			HasComponents parent = component != null ? component.getParent () : null;
			if (parent instanceof TabSheet) ((TabSheet) parent).setSelectedTab (component);
			else if (parent instanceof LegacyWindow && parent != this && getApplication () != null)
			{
				LegacyWindow window = (LegacyWindow) parent;
				// An application window is added to the application on first use only.
				if (window.getApplication () == null) getApplication ().addWindow (window);
				open (new ExternalResource (window.getURL ()), "_blank"); //$NON-NLS-1$
			}
			else if (parent instanceof Window && !getWindows ().contains (parent)) addWindow ((Window) parent);
		}
	}

	// Actions

	/**
	 * After an input changes: the locale and theme take effect, edit&lt;Field&gt;(value) runs and
	 * the paths it returns are refreshed.
	 */
	protected void changed (Object owner, String name, Object value)
	{
		try
		{
			if ("locale".equals (name) && value != null) //$NON-NLS-1$
			{
				Locale locale = new Locale ((String) value);
				// With an ObjectViewApplication the change goes through setContextLocale;
				// otherwise only this window recaptions.
				if (getApplication () instanceof ObjectViewApplication) ((ObjectViewApplication) getApplication ()).setContextLocale (locale);
				else
				{
					setLocale (locale);
					checkLocale ();
					checkComponents ();
				}
			}
			if ("theme".equals (name) && value != null) setTheme ((String) value); //$NON-NLS-1$
			Method editMethod = getMethod (owner.getClass (), "edit" + capitalize (name)); //$NON-NLS-1$
			if (editMethod == null) return;
			// edit<Field> must return String[] or null.
			String[] paths = (String[]) editMethod.invoke (owner, value);
			if (paths != null) for (String path:paths) refresh (path);
		}
		catch (ReflectiveOperationException exception)
		{
			throw new RuntimeException (exception);
		}
	}

	protected void execute (String namePath)
	{
		try
		{
			callExecutor (namePath);
		}
		catch (Exception exception)
		{
			throw new RuntimeException (exception);
		}
	}

	/**
	 * Runs the action method of a name path. A client action &lt;name&gt;Client&lt;Op&gt; first
	 * calls the service operation &lt;name&gt;&lt;Op&gt;. Field XSearch (and X when it ends in
	 * Search) is searched before the action X runs; after it, XStore (and X ending in Store) is
	 * stored and XRemove (and X ending in Remove) removed. The first returned path is navigated
	 * to, the others are refreshed.
	 */
	public String[] callExecutor (String namePath) throws AxisFault, IllegalAccessException, InstantiationException, InvocationTargetException, MalformedURLException, NoSuchMethodException, URISyntaxException, XMLStreamException, ObjectViewWebService.ConversionException
	{
		int dot = namePath.lastIndexOf ('.');
		// The path must hold a dot, and its owner must resolve to non-null.
		Object owner = resolve (namePath.substring (0, dot));
		String name = namePath.substring (dot + 1);
		Class clas = owner.getClass ();
		Method method = getMethod (clas, name);
		if (method == null) throw new NoSuchMethodException (namePath);
		Map<String, FieldInfo> fieldInfoMap = getFieldInfoMap (clas);

		Matcher matcher = OPERATION_PATTERN.matcher (name);
		// The call is "childClientRetrieve", the operation "childRetrieve". It runs only when
		// childRequest is a field and a web service exists.
		if (webService != null && matcher.matches () && matcher.group (2) != null && fieldInfoMap.containsKey (matcher.group (1) + "Request")) //$NON-NLS-1$
			webService.callService (owner, matcher.group (1), matcher.group (1) + matcher.group (3));

		if (storage != null)
		{
			// Searches before the action, so the action sees the loaded data.
			storage.searchData (owner, name + "Search", fieldInfoMap); //$NON-NLS-1$
			if (name.endsWith ("Search")) storage.searchData (owner, name, fieldInfoMap); //$NON-NLS-1$
		}
		Object result = method.invoke (owner);
		if (storage != null)
		{
			// The empty entries never match a field, since every field name has at least one
			// character.
			String[] storeNames = {name + "Store", name.endsWith ("Store") ? name : "", name + "Remove", name.endsWith ("Remove") ? name : ""}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			for (String storeName:storeNames)
			{
				// Entries ending in Remove delete; the others store.
				if (fieldInfoMap.containsKey (storeName)) storage.storeData (owner, storeName, fieldInfoMap, storeName.endsWith ("Remove")); //$NON-NLS-1$
			}
		}

		String[] paths = result instanceof String[] ? (String[]) result : null;
		// A null first path skips navigation, but the later paths are still refreshed.
		if (paths != null && paths.length > 0 && paths[0] != null) navigate (paths[0]);
		if (paths != null) for (int index = 1; index < paths.length; index++) refresh (paths[index]);
		return paths;
	}

	/**
	 * Value of a property of an object, or of an element of a list when index is not negative.
	 */
	protected static class ValueProperty extends AbstractProperty<Object>
	{
		private static final long serialVersionUID = 0L;

		protected Object owner;
		protected FieldInfo fieldInfo;
		protected int index;

		public ValueProperty (Object owner, FieldInfo fieldInfo, int index)
		{
			this.owner = owner;
			this.fieldInfo = fieldInfo;
			this.index = index;
		}

		@Override
		public Object getValue ()
		{
			try
			{
				// A non-negative index reads a list element; otherwise the getter.
				return index >= 0 ? ((List) owner).get (index) : fieldInfo.accessor.invoke (owner);
			}
			catch (ReflectiveOperationException exception)
			{
				throw new RuntimeException (exception);
			}
		}

		@SuppressWarnings ("unchecked")
		@Override
		public void setValue (Object newValue)
		{
			if (isReadOnly ()) throw new ReadOnlyException ();
			try
			{
				if (index >= 0) ((List) owner).set (index, newValue);
				else fieldInfo.mutator.invoke (owner, newValue);
			}
			catch (ReflectiveOperationException exception)
			{
				throw new RuntimeException (exception);
			}
		}

		@Override
		public Class<? extends Object> getType ()
		{
			// A list cell takes the element type, which can be null.
			if (index >= 0) return fieldInfo.elementType;
			// The setter's parameter type is preferred and wrapped, so boolean maps to Boolean and
			// gives a CheckBox.
			return wrap (fieldInfo.mutator != null ? fieldInfo.mutator.getParameterTypes ()[0] : fieldInfo.type);
		}

		@Override
		public boolean isReadOnly ()
		{
			// A list element stays writable without a mutator unless it is set read-only.
			return super.isReadOnly () || index < 0 && fieldInfo.mutator == null;
		}
	}

	/**
	 * Text of a simple value: a text that does not convert to the type is refused.
	 */
	protected static class TypeConverter implements Converter<String, Object>
	{
		private static final long serialVersionUID = 0L;

		protected Class type;

		public TypeConverter (Class type)
		{
			this.type = type;
		}

		@Override
		public Object convertToModel (String value, Class<? extends Object> targetType, Locale locale) throws Converter.ConversionException
		{
			// Empty text is null, not a conversion error.
			if (value == null || value.isEmpty ()) return null;
			try
			{
				return ObjectViewWebService.toObject (type, value);
			}
			catch (ObjectViewWebService.ConversionException exception)
			{
				// Rethrown as Vaadin's exception, so the field shows the input as invalid.
				throw new Converter.ConversionException (exception.getMessage ());
			}
		}

		@Override
		public String convertToPresentation (Object value, Class<? extends String> targetType, Locale locale) throws Converter.ConversionException
		{
			return value != null ? value.toString () : null;
		}

		@Override
		public Class<Object> getModelType ()
		{
			return type;
		}

		@Override
		public Class<String> getPresentationType ()
		{
			return String.class;
		}
	}
}
