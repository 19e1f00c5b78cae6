/*
 * An abstract legacy Vaadin application that builds an ObjectView named after the concrete
 * subclass's simple name. init installs that view as the main window and sets it up with the
 * object from getObject and the servlet context. Locale changes go to the main window, and then
 * the view rechecks its locale and components. A context object is kept as a servlet-context
 * attribute keyed by the subclass's full class name. The servlet context, class loader, init
 * parameters and theme names all come from the servlet or service of the current request, and a
 * per-thread RequestInfo holds request data.
 */
package org.vaadin.objectview;

import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.LegacyApplication;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.LegacyWindow;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.WSDLException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import org.apache.axis2.AxisFault;
import org.xml.sax.SAXException;

public abstract class ObjectViewApplication extends LegacyApplication
{
	/**
	 * This stays null until init runs; setContextLocale and callExecutor dereference it, so they
	 * work only after init.
	 */
	ObjectView objectView = null;

	/**
	 * Return a pointer to the object that contains e.g. the data on the object
	 * view.
	 */

	public abstract Object getObject ();

	/**
	 * Groups one request's view, servlet request, servlet response and parameter map; each field
	 * starts null.
	 */
	public static class RequestInfo
	{
		ObjectView objectView = null;
		HttpServletRequest request = null;
		HttpServletResponse response = null;
		Map<String, String[]> parameters = null;
	}

	/**
	 * initialValue gives each thread its own fresh RequestInfo on its first get, so get never
	 * returns null.
	 */
	protected final static ThreadLocal<RequestInfo> requestInfoThreadLocal = new ThreadLocal<RequestInfo> ()
	{
		@Override
		protected RequestInfo initialValue ()
		{
			return new RequestInfo ();
		}
	};

	@Override
	protected void init ()
	{
		try
		{
			objectView = new ObjectView (this.getClass ().getSimpleName ());
			this.setMainWindow (objectView);
			// getObject is called only here, once per init, and its result is handed to the view
			// as its data object.
			objectView.setup (getObject (), null, this.getServletContext ());
		}
		catch (ClassNotFoundException exception)
		{
			// init overrides a method that declares no checked exceptions, so each checked
			// exception is wrapped unchanged in a RuntimeException.
			throw new RuntimeException (exception);
		}
		catch (IOException exception)
		{
			throw new RuntimeException (exception);
		}
		catch (IllegalAccessException exception)
		{
			throw new RuntimeException (exception);
		}
		catch (InstantiationException exception)
		{
			throw new RuntimeException (exception);
		}
		catch (InvocationTargetException exception)
		{
			throw new RuntimeException (exception);
		}
		catch (NoSuchMethodException exception)
		{
			throw new RuntimeException (exception);
		}
		catch (SAXException exception)
		{
			throw new RuntimeException (exception);
		}
		catch (TransformerException exception)
		{
			throw new RuntimeException (exception);
		}
		catch (URISyntaxException exception)
		{
			throw new RuntimeException (exception);
		}
		catch (WSDLException exception)
		{
			throw new RuntimeException (exception);
		}
	}

	public Locale getLocale ()
	{
		LegacyWindow window = this.getMainWindow ();
		return window.getLocale ();
	}

	public void setContextLocale (Locale locale) throws IllegalAccessException, InvocationTargetException
	{
		LegacyWindow window = this.getMainWindow ();
		window.setLocale (locale);
		// The view checks its locale first and its components second, after the window already has
		// the new locale.
		objectView.checkLocale ();
		objectView.checkComponents ();
	}

	public Object getContextObject ()
	{
		ServletContext servletContext = this.getServletContext ();
		// The full class name is the key, so each subclass has one slot that is shared by all its
		// instances in this servlet context; it returns null while unset.
		return servletContext.getAttribute (this.getClass ().getName ());
	}

	public void setContextObject (Object object)
	{
		ServletContext servletContext = this.getServletContext ();
		servletContext.setAttribute (this.getClass ().getName (), object);
	}

	/**
	 * The three built-in names always come first. Each entry under /VAADIN/themes/ is then added
	 * in the order the set returns it, and duplicates are not removed.
	 */
	public String[] getThemes ()
	{
		List<String> themeList = new ArrayList<String> ();
		themeList.add ("reindeer");
		themeList.add ("runo");
		themeList.add ("liferay");
		
		Set<String> resourcePaths = getServletContext ().getResourcePaths ("/VAADIN/themes/");
		// Without a themes folder, getResourcePaths gives null and only the three built-in names
		// are returned. A plain file such as "/VAADIN/themes/notes.txt" would add "notes.txt".
		if (resourcePaths != null)
		{
			Iterator<String> resourcePathItems = resourcePaths.iterator ();
			while (resourcePathItems.hasNext ())
			{
				String name = resourcePathItems.next ();
				// Resource paths end with a slash for directories; it is removed and the last part
				// is the theme name, e.g. "/VAADIN/themes/mytheme/" gives "mytheme".
				if (name.endsWith ("/")) name = name.substring (0, name.length () - 1);
				themeList.add (name.substring (name.lastIndexOf ('/') + 1));
			}
		}
		return themeList.toArray (new String [themeList.size ()]);
	}

	public ServletContext getServletContext ()
	{
		// This depends on the servlet that is current for the thread handling the request.
		VaadinServlet servlet = VaadinServlet.getCurrent();
		ServletConfig config = servlet.getServletConfig ();
		return config.getServletContext ();
	}
	public ClassLoader getClassLoader ()
	{
		return getServletContext ().getClassLoader ();
	}

	public Properties getProperties ()
	{
		VaadinService service = VaadinService.getCurrent();
		DeploymentConfiguration configuration = service.getDeploymentConfiguration();
		// Returns the init parameters of the current service's deployment configuration.
		return configuration.getInitParameters ();
	}

	public String[] callExecutor (String namePath) throws AxisFault, IllegalAccessException, InstantiationException, InvocationTargetException, MalformedURLException, NoSuchMethodException, URISyntaxException, XMLStreamException, ObjectViewWebService.ConversionException
	{
		// Simply delegates to the view, so it requires init to have run.
		return objectView.callExecutor (namePath);
	}
}
