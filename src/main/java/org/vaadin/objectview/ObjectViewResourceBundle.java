package org.vaadin.objectview;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Resource bundle read from a UTF-8 properties file on the classpath; subclasses name the file
 * and are found by ResourceBundle.getBundle as class bundles.
 */
public class ObjectViewResourceBundle extends ResourceBundle
{
	protected Properties properties = new Properties ();

	public ObjectViewResourceBundle (String path) throws IOException
	{
		InputStream stream = getClass ().getResourceAsStream (path);
		// getResourceAsStream answers null for a missing file, so fail here, naming the path.
		if (stream == null) throw new FileNotFoundException (path);
		try
		{
			// Read through a UTF-8 reader, because Properties.load on a bare stream takes
			// ISO-8859-1 and would garble text outside Latin-1.
			properties.load (new InputStreamReader (stream, "UTF-8"));
		}
		finally
		{
			stream.close ();
		}
	}

	@Override
	protected Object handleGetObject (String key)
	{
		// A null for an unknown key lets ResourceBundle try the parent bundle.
		return properties.getProperty (key);
	}

	@Override
	public Enumeration<String> getKeys ()
	{
		return Collections.enumeration (properties.stringPropertyNames ());
	}
}
