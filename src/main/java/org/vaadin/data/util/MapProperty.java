/*
 * Adapts one entry of a Map, chosen by key, to the Vaadin Property interface. getValue reads the
 * entry and can turn a java.util.Date into a java.sql date type. setValue writes the entry back
 * and notifies value listeners. A read-only flag blocks setValue and fires its own event only when
 * the flag really changes. Both listener lists are created on the first add, and each is copied to
 * an array before firing. Because the map and the type are transient, writeObject and readObject
 * write and read them by hand after the default fields, in the same order.
 */
package org.vaadin.data.util;

import com.vaadin.data.Property;
import com.vaadin.util.SerializerHelper;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.Map;

public class MapProperty implements Property, Property.ValueChangeNotifier, Property.ReadOnlyStatusChangeNotifier
{
	private static final long serialVersionUID = 0l;

    // Serialization support
    private void writeObject (java.io.ObjectOutputStream out) throws java.io.IOException
    {
        out.defaultWriteObject ();
        // The type goes first and the map second; readObject must read them back in exactly this
        // order.
        SerializerHelper.writeClass (out, type);
        out.writeObject (instance);
    }

    private void readObject (java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
    {
        // key and targetType are written with the default fields and read back here.
        in.defaultReadObject ();

        try
        {
            type = SerializerHelper.readClass (in);
            instance = (Map) in.readObject ();
        }
        catch (SecurityException e)
        {
            System.err.println ("Internal deserialization error");
            e.printStackTrace ();
        }
    }

	/** The map to be wrapped. */
	private transient Map instance;

	/**
	 * Starts false, so a new property is writable.
	 */
	private boolean readOnly;
	private Object key;
	private transient Class<?> type;
	/**
	 * Used only by getValue to pick a java.sql conversion; getType reports type instead.
	 */
	private Class<?> targetType;

	/**
	 * Only the map reference is stored, with no null checks, so setValue changes the caller's map
	 * and outside changes show up in getValue.
	 */
	public MapProperty (Map instance, Object key, Class<?> type, Class<?> targetType)
	{
		this.instance = instance;
		this.key = key;
		this.type = type;
		this.targetType = targetType;
	}

	/**
	 * Returns the class given at construction, not the runtime class of the stored value.
	 */
	@Override
	public final Class getType ()
	{
		return type;
	}

	public boolean isReadOnly ()
	{
		return readOnly;
	}

	@Override
	public Object getValue ()
	{
		// A missing key and a key mapped to null both give null, and null skips the conversion.
		Object value = instance.get (key);
		// Convert date values to the requested java.sql type
		if (value != null && !value.getClass ().equals (targetType))
		{
			// Example: with targetType java.sql.Timestamp and a stored java.util.Date, the result
			// is a new Timestamp with the same milliseconds. The stored value must then be a
			// java.util.Date, or the cast throws ClassCastException. For any other targetType, the
			// value is returned unchanged.
			if (java.sql.Date.class.equals (targetType))          return new java.sql.Date (((java.util.Date) value).getTime ());
			else if (java.sql.Time.class.equals (targetType))     return new java.sql.Time (((java.util.Date) value).getTime ());
			else if (java.sql.Timestamp.class.equals (targetType))return new java.sql.Timestamp (((java.util.Date) value).getTime ());
		}
		return value;
	}

    /**
     * Returns the String representation of the value, or null if the value
     * is null.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString ()
    {
		// Uses the converted value, so a date comes back in its java.sql form.
		Object value = getValue ();
        if (value == null) return null;
        return value.toString ();
    }

	@Override
	public void setValue (Object newValue) throws ReadOnlyException
	{
		// The check comes before the put, so a read-only property leaves the map untouched and
		// fires no event.
		if (isReadOnly ()) throw new ReadOnlyException ();
		instance.put (key, newValue);
		// This fires even when newValue equals the old value.
		fireValueChange ();
	}

	public void setReadOnly (boolean newStatus)
	{
		boolean prevStatus = this.readOnly;
		if (!newStatus) this.readOnly = false;
		else this.readOnly = true;
		// Example: calling setReadOnly(true) twice fires one event, because the second call leaves
		// the flag as it was.
		if (prevStatus != this.readOnly) fireReadOnlyStatusChange ();
	}

	private class ReadOnlyStatusChangeEvent extends EventObject implements Property.ReadOnlyStatusChangeEvent
	{
		private static final long serialVersionUID = 0l;

		protected ReadOnlyStatusChangeEvent (MapProperty source)
		{
			super (source);
		}

		public Property getProperty ()
		{
			return (Property) getSource ();
		}
	}

	/**
	 * This and addReadOnlyStatusChangeListener do the same thing. Adding one listener twice makes
	 * it get called twice, and each remove takes out only its first occurrence.
	 */
	@Override
	public void addListener (Property.ReadOnlyStatusChangeListener listener)
	{
		if (readOnlyStatusChangeListeners == null) readOnlyStatusChangeListeners = new LinkedList<Property.ReadOnlyStatusChangeListener> ();
		readOnlyStatusChangeListeners.add (listener);
	}

	public void addReadOnlyStatusChangeListener (Property.ReadOnlyStatusChangeListener listener)
	{
		if (readOnlyStatusChangeListeners == null) readOnlyStatusChangeListeners = new LinkedList<Property.ReadOnlyStatusChangeListener> ();
		readOnlyStatusChangeListeners.add (listener);
	}

	public void removeListener (Property.ReadOnlyStatusChangeListener listener)
	{
		if (readOnlyStatusChangeListeners != null)
			readOnlyStatusChangeListeners.remove (listener);
	}

	public void removeReadOnlyStatusChangeListener (Property.ReadOnlyStatusChangeListener listener)
	{
		if (readOnlyStatusChangeListeners != null)
			readOnlyStatusChangeListeners.remove (listener);
	}

	private LinkedList<Property.ReadOnlyStatusChangeListener> readOnlyStatusChangeListeners = null;

	private void fireReadOnlyStatusChange ()
	{
		if (readOnlyStatusChangeListeners != null)
		{
			// Listeners run over a snapshot, so a listener may add or remove listeners during the
			// callback without a ConcurrentModificationException. All of them receive the same
			// event object.
			Object[] l = readOnlyStatusChangeListeners.toArray ();
			Property.ReadOnlyStatusChangeEvent event = new ReadOnlyStatusChangeEvent (this);
			for (int i = 0; i < l.length; i++)
				((Property.ReadOnlyStatusChangeListener) l[i]).readOnlyStatusChange (event);
		}
	}

	private class ValueChangeEvent extends EventObject implements Property.ValueChangeEvent
	{
		private static final long serialVersionUID = 0l;

		protected ValueChangeEvent (MapProperty source)
		{
			super (source);
		}

		@Override
		public Property getProperty ()
		{
			return (Property) getSource ();
		}
	}

	/**
	 * This and addValueChangeListener share one list. Duplicates are kept, so a listener added
	 * twice is notified twice.
	 */
	@Override
	public void addListener (Property.ValueChangeListener listener)
	{
		if (valueChangeListeners == null) valueChangeListeners = new LinkedList<Property.ValueChangeListener> ();
		valueChangeListeners.add (listener);
	}

	public void addValueChangeListener (Property.ValueChangeListener listener)
	{
		if (valueChangeListeners == null) valueChangeListeners = new LinkedList<Property.ValueChangeListener> ();
		valueChangeListeners.add (listener);
	}

	public void removeListener (Property.ValueChangeListener listener)
	{
		if (valueChangeListeners != null)
			valueChangeListeners.remove (listener);
	}

	public void removeValueChangeListener (Property.ValueChangeListener listener)
	{
		if (valueChangeListeners != null)
			valueChangeListeners.remove (listener);
	}

	private LinkedList<Property.ValueChangeListener> valueChangeListeners = null;

	/**
	 * Public, so code that changes the map directly can notify listeners. As in the read-only
	 * case, it iterates over a copied array and gives every listener one shared event.
	 */
	public void fireValueChange ()
	{
		if (valueChangeListeners != null)
		{
			Object[] l = valueChangeListeners.toArray ();
			Property.ValueChangeEvent event = new ValueChangeEvent (this);
			for (int i = 0; i < l.length; i++)
				((Property.ValueChangeListener) l[i]).valueChange (event);
		}
	}
}
