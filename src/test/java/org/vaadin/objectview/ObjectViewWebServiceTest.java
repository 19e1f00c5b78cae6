/*
 * Integration tests of the web services, served by an embedded Jetty running the webapp directory
 * on a free port. The server starts once for the class, and the service address is built from the
 * port it was given. One test fetches the WSDL and WADL descriptions and adds a child through the
 * service. It then retrieves that child as XML, as JSON and in a SOAP envelope, and checks the
 * fault for an unknown field. The other test runs the UI's client actions against the running
 * service.
 */
package org.vaadin.objectview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.util.CurrentInstance;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.calvanor.DummyClass;
import org.calvanor.DummyObjectView;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectViewWebServiceTest
{
	/**
	 * Shared by all tests; set in start and used until stop.
	 */
	static Server server;
	static String address;

	@BeforeClass
	public static void start () throws Exception
	{
		// Set before the server starts, so the webapp and the tests see the same new directory.
		System.setProperty ("objectview.storage", Files.createTempDirectory ("storage").toString ());
		// Port 0 lets the system pick a free port, which is read back from the first connector
		// after start.
		server = new Server (0);
		WebAppContext context = new WebAppContext ("src/main/webapp", "/");
		// Classes are looked up in the test classpath before the webapp's own, so both sides use
		// the same fixture classes.
		context.setParentLoaderPriority (true);
		server.setHandler (context);
		server.start ();
		address = "http://localhost:" + ((ServerConnector) server.getConnectors ()[0]).getLocalPort () + "/services/DummyObjectView";
	}

	@AfterClass
	public static void stop () throws Exception
	{
		server.stop ();
	}

	/** Status and body of a GET (null body) or POST */
	static String[] call (String url, String contentType, String body) throws Exception
	{
		// A null body means a GET; otherwise setDoOutput turns the request into a POST carrying
		// the body as UTF-8.
		HttpURLConnection connection = (HttpURLConnection) new URL (url).openConnection ();
		if (body != null)
		{
			connection.setDoOutput (true);
			connection.setRequestProperty ("Content-Type", contentType);
			// Every POST carries the same quoted SOAPAction, matching the only SOAP operation
			// these tests invoke.
			connection.setRequestProperty ("SOAPAction", "\"urn:childRetrieve\"");
			try (OutputStream output = connection.getOutputStream ())
			{
				output.write (body.getBytes ("UTF-8"));
			}
		}
		// getInputStream throws for HTTP status 400 and above, so those bodies are read from the
		// error stream instead; the result holds the status at index 0 and the body at index 1.
		int status = connection.getResponseCode ();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
		try (InputStream input = status < 400 ? connection.getInputStream () : connection.getErrorStream ())
		{
			input.transferTo (bytes);
		}
		return new String[] {Integer.toString (status), bytes.toString ("UTF-8")};
	}

	static String child (String element, String name)
	{
		// Builds the request element for an operation in the service namespace, with intValue
		// fixed at 9; child("childAdd", "a") gives <childAdd
		// xmlns=...><stringValue>a</stringValue><intValue>9</intValue></childAdd>.
		return "<" + element + " xmlns=\"http://calvanor.org/DummyObjectView\"><stringValue>" + name + "</stringValue><intValue>9</intValue></" + element + ">";
	}

	@Test
	public void descriptionsAndOperations () throws Exception
	{
		String wsdl = call (address + "?wsdl", null, null)[1];
		assertTrue (wsdl.contains ("<wsdl:operation name=\"childRetrieve\">"));
		assertTrue (wsdl.contains ("<xsd:complexType name=\"DummyChildClass\">"));
		// The WSDL must name the same host, port and path the test called as the endpoint
		// location.
		assertTrue (wsdl.contains ("location=\"" + address + "\""));
		assertTrue (call (address + "?wadl", null, null)[1].contains ("<resource path=\"childDelete\">"));

		// Adds a child once, then retrieves it by stringValue three ways: REST XML, REST JSON with
		// the operation name as the outer key, and a SOAP envelope posted to the bare address as
		// text/xml.
		call (address + "/childAdd", "application/xml", child ("childAdd", "service child"));
		assertTrue (call (address + "/childRetrieve", "application/xml", child ("childRetrieve", "service child"))[1].contains ("<stringValue>service child</stringValue>"));
		String json = call (address + "/childRetrieve", "application/json", "{\"childRetrieve\":{\"stringValue\":\"service child\",\"intValue\":9}}")[1];
		assertTrue (json, json.contains ("\"stringValue\":\"service child\""));
		String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + child ("childRetrieve", "service child") + "</soapenv:Body></soapenv:Envelope>";
		assertTrue (call (address, "text/xml", envelope)[1].contains ("<stringValue>service child</stringValue>"));

		// An element that matches no field of the child class must give HTTP 500 with a message
		// naming both the field and the class.
		String[] fault = call (address + "/childRetrieve", "application/xml", "<childRetrieve><noField>1</noField></childRetrieve>");
		assertEquals ("500", fault[0]);
		assertTrue (fault[1].contains ("'noField' is no field of DummyChildClass"));
	}

	@Test
	public void clientActionsCallTheService () throws Exception
	{
		URL url = new URL (address);
		// The proxy request answers scheme, host, port and context path from the service address
		// and null for anything else, so URLs built from the current request lead to the embedded
		// server.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance (getClass ().getClassLoader (), new Class[] {HttpServletRequest.class}, (proxy, method, arguments) -> {
			switch (method.getName ())
			{
				case "getScheme": return url.getProtocol ();
				case "getServerName": return url.getHost ();
				case "getServerPort": return url.getPort ();
				case "getContextPath": return "";
				default: return null;
			}
		});
		// Held here: the current request is weakly referenced
		VaadinServletRequest vaadinRequest = new VaadinServletRequest (request, null);
		// Set before the view is created, so the view is built while this request is current.
		CurrentInstance.set (VaadinRequest.class, vaadinRequest);
		DummyObjectView root = new DummyObjectView ();
		DummyClass dummyClass = (DummyClass) root.getTabList ().get (0);
		ObjectView view = new ObjectView ();
		view.setup (root, Locale.ENGLISH, null);
		String path = "DummyObjectView.tabList.DummyClass.";
		AbstractSelect webClientType = (AbstractSelect) view.components.get (path + "webClientType");

		dummyClass.getChild ().setStringValue ("client child");
		// The child is added once through the client; for each client type, the read-only list is
		// cleared before retrieving, so a size of 1 shows that this type's call fetched it, and
		// the type names any failing case.
		view.callExecutor (path + "childClientAdd");
		for (Object type:webClientType.getItemIds ())
		{
			webClientType.setValue (type);
			dummyClass.getListReadOnly ().clear ();
			view.callExecutor (path + "childClientRetrieve");
			assertEquals (type.toString (), 1, dummyClass.getListReadOnly ().size ());
			assertEquals ("client child", dummyClass.getListReadOnly ().get (0).getStringValue ());
		}
	}
}
