/*
 * Stores object graphs as RDF in a Jena TDB dataset kept in a directory. Reflection driven by
 * ObjectView.FieldInfo maps gives each field its accessor, mutator, RDF property and shape flags.
 * makeRdfResource turns an object into a resource with one statement per stored field, recursing
 * into nested objects, arrays and lists, and makeObject rebuilds objects from such resources.
 * storeData starts at a root object, follows a named property down to lists of objects, and writes
 * or removes each one inside one transaction. searchData turns each example object into a query
 * model and replaces the named property with the matching stored objects.
 */
package org.vaadin.objectview;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.util.ModelQueryUtil;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ObjectViewStorage
{
	Dataset dataset = null;
	/**
	 * The default model of the dataset; every method that stores, removes or searches works on
	 * this one model.
	 */
	Model model = null;

	public ObjectViewStorage (String storageDirectory)
	{
		// mkdirs creates any missing directories, and its result is ignored, so an existing
		// directory is fine.
		new File (storageDirectory).mkdirs ();
		dataset = TDBFactory.createDataset (storageDirectory);
	    model = dataset.getDefaultModel ();
	}

	public void close ()
	{
		if (dataset != null) dataset.close ();
	}
	/** Create RDF resource from an object.
	 * @param object The object to be converted
	 * @param isQuery is the object made for the query or for the storage
	 * @param isRemove is the object removed from the storage
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	protected Resource makeRdfResource (Model model, Object object, Map<String, ObjectView.FieldInfo> fieldInfoMap, boolean isQuery, boolean isRemove) throws IllegalAccessException, InvocationTargetException
	{
		Class objectClass = object.getClass ();
		String name = null;
		// A query resource gets a fixed "jqv:" name, and searchData passes that name to the query
		// as its variable.
		if (isQuery) name = "jqv:" + objectClass.getName ();
		else
		{
			Method idMethod = ObjectView.getMethod (objectClass, "id"); //$NON-NLS-1$
			// id() must return a String. Without id(), the class name is the resource name, so
			// every instance of that class maps to the same resource, and a later store overwrites
			// the earlier field values.
			if (idMethod != null) name = (String) idMethod.invoke (object);
			else name = objectClass.getName ();
		}
		boolean statementsAdded = false;
		Resource resource = model.createResource (name);
		for (ObjectView.FieldInfo fieldInfo:fieldInfoMap.values ())
		{
			// Volatile fields, fields without an accessor, and null values produce no statement.
			// As a result, storing a field that is now null keeps any statement stored for it
			// earlier.
			if (fieldInfo.isVolatile) continue;

			Method accessor = fieldInfo.accessor;
			if (accessor == null) continue;

			Object propertyValue = accessor.invoke (object);
			if (propertyValue == null) continue;

			RDFNode rdfNode = null;
			if (fieldInfo.isSimple)
			{
				if (propertyValue instanceof Date)
				{
					// A Date becomes a Calendar so that createTypedLiteral makes an xsd:dateTime
					// literal, which makeObject turns back.
					Calendar calendar = Calendar.getInstance ();
					calendar.setTime ((Date) propertyValue);
					propertyValue = calendar;
				}
				else if (fieldInfo.type.isEnum () || fieldInfo.type.equals (BigDecimal.class) || fieldInfo.type.equals (BigInteger.class))
				{
					// Enums and big numbers are stored as strings, and makeObject parses them back
					// according to the field's type.
					propertyValue = propertyValue.toString ();
				}
				rdfNode = model.createTypedLiteral (propertyValue);
			}
			else if (fieldInfo.isArray)
			{
				// with returns the list to keep using, and the first append replaces the empty
				// start list, so the result must be reassigned each time. Nested elements are
				// always built with isQuery false, so they get their normal id or class names even
				// inside a query.
				RDFList rdfList = model.createList ();
				int length = Array.getLength (propertyValue);
				for (int index = 0; index < length; index++)
				{
					Object componentValue = Array.get (propertyValue, index);
					if (ObjectView.isSimple (fieldInfo.elementType))
					     rdfList = rdfList.with (model.createTypedLiteral (componentValue));
					else rdfList = rdfList.with (makeRdfResource (model, componentValue, fieldInfo.fieldInfoMap, false, isRemove));
				}
				rdfNode = rdfList;
			}
			else if (fieldInfo.isList)
			{
				RDFList rdfList = model.createList ();
				for (Object itemValue:(List) propertyValue)
				{
					if (ObjectView.isSimple (fieldInfo.elementType))
					     rdfList = rdfList.with (model.createTypedLiteral (itemValue));
					else rdfList = rdfList.with (makeRdfResource (model, itemValue, fieldInfo.fieldInfoMap, false, isRemove));
				}
				rdfNode = rdfList;
			}
			else
			{
				rdfNode = makeRdfResource (model, propertyValue, fieldInfo.fieldInfoMap, false, isRemove);
			}
			Statement statement = model.createStatement (resource, fieldInfo.property, rdfNode);
			if (isRemove) model.remove (statement);
			else
			{
				// On store, the old values of this property on the resource are deleted before the
				// new one is added, so at most one remains. On remove, only this exact statement
				// is deleted.
				model.removeAll (resource, fieldInfo.property, null);
				model.add (statement);
				statementsAdded = true;
			}
		}
		// The class statement is written for stores and removes, and also for a query with no
		// field statements, so an example whose fields are all null still has one pattern to
		// match: its class.
		if (!isQuery || !statementsAdded)
		{
			Property classProperty = makeProperty ("class", objectClass); //$NON-NLS-1$
			if (isRemove)
			{
				// On remove, the class statement is deleted only when it is the resource's last
				// remaining statement, so the resource disappears only after all its field
				// statements are gone.
				StmtIterator statements = model.listStatements (resource, null, (RDFNode) null);
				if (statements.hasNext ())
				{
					Statement statement = statements.nextStatement ();
					if (!statements.hasNext ())
					{
						if (statement.getPredicate ().equals (classProperty))
						{
							model.remove (statement);
						}
					}
				}
				statements.close ();
			}
			else
			{
				boolean found = false;
				// For a query no lookup is made, and the class statement is added directly to the
				// query model.
				if (!isQuery)
				{
					StmtIterator statements = model.listStatements (resource, classProperty, objectClass.getName ());
					if (statements.hasNext ()) found = true;
					statements.close ();
				}
				if (!found)
				{
					Statement statement = model.createStatement (resource, classProperty, objectClass.getName ());
					model.add (statement);
				}
			}
		}
		return resource;
	}

	/** Make (copy) object from the RDF resource
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws InvocationTargetException
	 */
	public Object makeObject (Class type, Map<String, ObjectView.FieldInfo> fieldInfoMap, Resource resource) throws IllegalAccessException, InstantiationException, InvocationTargetException
	{
		Object object = type.newInstance ();
		for (ObjectView.FieldInfo fieldInfo:fieldInfoMap.values ())
		{
			if (fieldInfo.isVolatile) continue;

			Method mutator = fieldInfo.mutator;
			if (mutator == null) continue;

			// Type must have a no-argument constructor that newInstance can reach. A field with no
			// stored statement gets null through its mutator, which for a primitive parameter
			// raises IllegalArgumentException, reported below.
			Object propertyValue = null;
			// Takes one statement for the property; storing keeps at most one per property.
			Statement statement = resource.getProperty (fieldInfo.property);
			if (statement != null)
			{
				if (fieldInfo.isSimple)
				{
					Literal literal = statement.getLiteral ();
					propertyValue = literal != null ? literal.getValue () : null;
					if (propertyValue instanceof XSDDateTime)
					{
						// An xsd:dateTime literal comes back as a Calendar and becomes a Date when
						// the field's type is Date or a subclass of it.
						propertyValue = ((XSDDateTime) propertyValue).asCalendar ();
						if (Date.class.isAssignableFrom (fieldInfo.type))
							propertyValue = ((Calendar) propertyValue).getTime ();
					}
					else if (propertyValue instanceof String)
					{
						// Enum.valueOf needs the constant's name, so this works when the enum's
						// toString returned its name at store time.
						if (fieldInfo.type.isEnum ())
							propertyValue = Enum.valueOf (fieldInfo.type, (String) propertyValue);
						else if (fieldInfo.type.equals (BigDecimal.class))
							propertyValue = new BigDecimal ((String) propertyValue);
						else if (fieldInfo.type.equals (BigInteger.class))
							propertyValue = new BigInteger ((String) propertyValue);
					}
					else if (propertyValue instanceof Integer)
					{
						// Example: a short field that stored 7 comes back as Integer 7 and is
						// narrowed here to short 7. Other Integer values are passed through as
						// they are.
						if (fieldInfo.type.equals (Byte.class) || fieldInfo.type.equals (byte.class))
							propertyValue = ((Integer) propertyValue).byteValue ();
						else if (fieldInfo.type.equals (Short.class) || fieldInfo.type.equals (short.class))
							propertyValue = ((Integer) propertyValue).shortValue ();
					}
				}
				else if (fieldInfo.isArray)
				{
					// Array elements get each literal's value exactly as getValue returns it,
					// without the date, enum and number conversions applied to simple fields.
					// Array.newInstance uses the element type, so primitive arrays are filled by
					// unwrapping each value.
					RDFList rdfList = statement.getObject ().as (RDFList.class);
					int size = rdfList.size ();
					Object array = Array.newInstance (fieldInfo.elementType, size);
					for (int index = 0; index < size; index++)
					{
						RDFNode rdfNode = rdfList.get (index);
						if (ObjectView.isSimple (fieldInfo.elementType))
							Array.set (array, index, rdfNode.asLiteral ().getValue ());
						else Array.set (array, index, makeObject (fieldInfo.elementType, fieldInfo.fieldInfoMap, (Resource) rdfNode));
					}
					propertyValue = array;
				}
				else if (fieldInfo.isList)
				{
					RDFList rdfList = statement.getObject ().as (RDFList.class);
					int size = rdfList.size ();
					// The rebuilt list is always an ArrayList, whatever list class was stored.
					List<Object> list = new ArrayList<Object> ();
					for (int index = 0; index < size; index++)
					{
						RDFNode rdfNode = rdfList.get (index);
						if (ObjectView.isSimple (fieldInfo.elementType))
							list.add (rdfNode.asLiteral ().getValue ());
						else list.add (makeObject (fieldInfo.elementType, fieldInfo.fieldInfoMap, (Resource) rdfNode));
					}
					propertyValue = list;
				}
				else
				{
					// A nested object's statement must point to a resource, which is rebuilt
					// recursively with the field's own FieldInfo map.
					propertyValue = makeObject (fieldInfo.type, fieldInfo.fieldInfoMap, (Resource) statement.getObject ());
				}
			}
			if (mutator == null) throw new RuntimeException ("Mutator for '" + fieldInfo.namePath + "' not found"); //$NON-NLS-1$ //$NON-NLS-2$
			try
			{
				mutator.invoke (object, propertyValue);
			}
			catch (IllegalArgumentException illegalArgumentException)
			{
				// Rethrows with the object, mutator, value and value class, so a type mismatch can
				// be traced to one field.
				throw new IllegalArgumentException ("object: " + object + ", mutator: " + mutator + ", propertyValue: " + propertyValue + (propertyValue != null ? ", propertyValue class: " + propertyValue.getClass () : ""), illegalArgumentException); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return object;
	}

	/** Search data
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	@SuppressWarnings ("unchecked")
	protected void searchData (Object object, String name, Map<String, ObjectView.FieldInfo> fieldInfoMap) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException
	{
		// An unknown name or a null value leaves object unchanged.
		ObjectView.FieldInfo searchFieldInfo = fieldInfoMap.get (name);
		if (searchFieldInfo == null) return;

		Object searchObject = searchFieldInfo.accessor.invoke (object);
		if (searchObject == null) return;

		Map<String, ObjectView.FieldInfo> searchFieldInfoMap = searchFieldInfo.fieldInfoMap;
		Object resultObject = null;
		// A List value is searched directly. Otherwise a new instance of the value's class is
		// filled with search results for each of its fields, and each of those fields must hold a
		// non-null List. Either result then replaces the named property on object.
		if (List.class.isAssignableFrom (searchObject.getClass ()))
		{
			List<?> searchObjectList = (List<?>) searchObject;
			resultObject = searchData (searchObjectList, searchFieldInfoMap);
		}
		else
		{
			resultObject = searchObject.getClass ().newInstance ();
			for (ObjectView.FieldInfo aSearchFieldInfo:searchFieldInfoMap.values ())
			{
				List<?> searchObjectList = (List<?>) aSearchFieldInfo.accessor.invoke (searchObject);
				List<?> resultObjectList = searchData (searchObjectList, aSearchFieldInfo.fieldInfoMap);
				aSearchFieldInfo.mutator.invoke (resultObject, resultObjectList);
			}
		}
		searchFieldInfo.mutator.invoke (object, resultObject);
	}

	/** Search data
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	@SuppressWarnings ("unchecked")
	protected List<?> searchData (List<?> searchObjectList, Map<String, ObjectView.FieldInfo> searchFieldInfoMap) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException
	{
		// The result list has the same class as the input, so that class needs a no-argument
		// constructor; an empty input gives an empty result.
		List<Object> resultObjectList = (List<Object>) searchObjectList.getClass ().newInstance ();
		for (Object searchObject:searchObjectList)
		{
			Class type = searchObject.getClass ();
			Model query = ModelFactory.createDefaultModel ();
			Resource resource = makeRdfResource (query, searchObject, searchFieldInfoMap, true, false);
			// The query's resource is passed as the variable, so each binding's first node is a
			// stored resource that matched every pattern of the example. It is rebuilt as the
			// example's class.
			ExtendedIterator<List<? extends RDFNode>> bindings = ModelQueryUtil.queryBindingsWith (model, query, new Resource[] {resource});
			while (bindings.hasNext ())
			{
				List<? extends RDFNode> resources = bindings.next ();
				resultObjectList.add (makeObject (type, searchFieldInfoMap, (Resource) resources.get (0)));
			}
		}
		return resultObjectList;
	}

	/** Store/delete data
	 * @param object Root object, normally the root object of the object view
	 * @param name Name of the property starting from the root object
	 * @param fieldInfoMap Map of the property names / field infos
	 * @param isRemove is the data removed from the storage
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	protected void storeData (Object object, String name, Map<String, ObjectView.FieldInfo> fieldInfoMap, boolean isRemove) throws IllegalAccessException, InvocationTargetException
	{
		// A name found in the map selects a property of object to walk down; any other name stores
		// or removes object itself, using fieldInfoMap directly.
		ObjectView.FieldInfo storeFieldInfo = fieldInfoMap.get (name);
		// Everything below runs in one transaction; a null value ends it with nothing stored, as a
		// TDB default model can't abort.
		model.begin ();
		if (storeFieldInfo != null)
		{
			Object storeObject = storeFieldInfo.accessor.invoke (object);
			if (storeObject == null)
			{
				model.commit ();
				return;
			}

			Map<String, ObjectView.FieldInfo> storeFieldInfoMap = storeFieldInfo.fieldInfoMap;

			// The shape matches searchData: either a list of objects, or an object whose every
			// field holds a non-null List of objects to store.
			if (List.class.isAssignableFrom (storeObject.getClass ()))
			{
				@SuppressWarnings ("unchecked")
				List<?> storeObjectList = (List<?>) storeObject;
				storeData (storeObjectList, storeFieldInfoMap, isRemove);
			}
			else
			{
				for (ObjectView.FieldInfo aStoreFieldInfo:storeFieldInfoMap.values ())
				{
					@SuppressWarnings ("unchecked")
					List<?> storeObjectList = (List<?>) aStoreFieldInfo.accessor.invoke (storeObject);
					storeData (storeObjectList, aStoreFieldInfo.fieldInfoMap, isRemove);
				}
			}
		}
		else
		{
			makeRdfResource (model, object, fieldInfoMap, false, isRemove);
		}
		model.commit ();
	}

	/** Store/delete data
	 * @param isRemove is the data removed from the storage
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	protected void storeData (List<?> storeObjectList, Map<String, ObjectView.FieldInfo> storeFieldInfoMap, boolean isRemove) throws IllegalAccessException, InvocationTargetException
	{
		// No transaction is opened here, so this relies on the surrounding storeData for begin and
		// commit. An empty list does nothing, and a null list throws NullPointerException.
		for (Object storeObject:storeObjectList)
		{
			makeRdfResource (model, storeObject, storeFieldInfoMap, false, isRemove);
		}
	}

	protected Property makeProperty (String localName, Class objectType)
	{
		// The class name is the namespace and the local name is appended to it. Example: "class"
		// for com.x.Foo gives the URI "com.x.Fooclass".
		return model.createProperty (objectType.getName (), localName);
	}
}
