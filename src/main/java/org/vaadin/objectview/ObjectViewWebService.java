/*
 * Exposes each operation of an ObjectView through Axis2 as a SOAP and REST service, converts
 * request and response objects to and from XML elements using the view's field info, and publishes
 * WSDL and WADL descriptions built on one shared schema. On the serving side, the constructor
 * deploys an AxisService into the servlet's Axis configuration. Receiver then picks the ObjectView
 * out of the HTTP request and calls serve, which sets the request object, runs the executor and
 * converts the response. On the client side, callService posts get<Name>Request to this
 * application's own service address and fills set<Name>Response with the answer list. Every
 * instance shares one lazily created static client ConfigurationContext.
 */
package org.vaadin.objectview;

import com.vaadin.server.VaadinService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.Constants;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.json.JSONMessageFormatter;
import org.apache.axis2.json.JSONOMBuilder;
import org.apache.axis2.kernel.http.HTTPConstants;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;
import org.apache.axis2.transport.http.AxisServlet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serves the operations of an object view (methods &lt;name&gt;Retrieve, Update, Add, Delete whose
 * object has set&lt;Name&gt;Request) through AxisServlet, describes them as WSDL and WADL, and
 * calls them as a client. The request object goes in through set&lt;Name&gt;Request, the answer
 * comes from get&lt;Name&gt;Response.
 */
public class ObjectViewWebService
{
	public static final String XSD = "http://www.w3.org/2001/XMLSchema"; //$NON-NLS-1$
	public static final String SOAP = "http://schemas.xmlsoap.org/wsdl/soap/"; //$NON-NLS-1$
	public static final String WADL = "http://wadl.dev.java.net/2009/02"; //$NON-NLS-1$
	/**
	 * Registered as both message builder and formatter, in the served configuration and in the
	 * client context, and compared with the client message type to decide whether request elements
	 * get a namespace.
	 */
	public static final String JSON = "application/json"; //$NON-NLS-1$

	/** A value or an element that does not convert to its type */
	public static class ConversionException extends Exception
	{
		private static final long serialVersionUID = 0L;

		public ConversionException (String message)
		{
			super (message);
		}
	}

	/**
	 * objectView supplies operationPaths, field infos, resolve and callExecutor. namespace is the
	 * target namespace of the service, the schema, the WSDL and the elements sent by callService.
	 */
	protected ObjectView objectView = null;
	protected String namespace = null;
	/**
	 * Shared by all instances and created at most once, by the synchronized clientContext().
	 */
	protected static ConfigurationContext clientContext = null;

	public ObjectViewWebService (ObjectView objectView, String namespace, ServletContext servletContext) throws AxisFault
	{
		this.objectView = objectView;
		this.namespace = namespace;
		// The service is deployed only when the servlet context already holds AxisServlet's
		// configuration context. With a null servlet context, or without that attribute, the
		// object can still describe operations and call the service but registers nothing.
		ConfigurationContext context = servletContext != null ? (ConfigurationContext) servletContext.getAttribute (AxisServlet.CONFIGURATION_CONTEXT) : null;
		if (context != null) deploy (context.getAxisConfiguration ());
	}

	public String getServiceName ()
	{
		return objectView.rootName;
	}

	/** Adds the service, once, with an operation for each service method */
	protected void deploy (AxisConfiguration axisConfiguration) throws AxisFault
	{
		synchronized (axisConfiguration)
		{
			// Locking on the configuration and checking the name means only the first instance
			// with a given root name registers the service. Later instances with the same name
			// leave the existing operations as they are.
			if (axisConfiguration.getServices ().containsKey (getServiceName ())) return;
			// With these, REST requests sent as application/json are parsed into OM elements, and
			// answers to them are written back as JSON.
			axisConfiguration.addMessageBuilder (JSON, new JSONOMBuilder ());
			axisConfiguration.addMessageFormatter (JSON, new JSONMessageFormatter ());
			AxisService service = new AxisService (getServiceName ());
			service.setTargetNamespace (namespace);
			service.setClassLoader (getClass ().getClassLoader ());
			// Each operationPaths key becomes an in-out operation with its own Receiver. Its SOAP
			// action "urn:" + name is the action callService sets for SOAP calls and the
			// soapActionURI that getWSDL publishes.
			for (String operationName:objectView.operationPaths.keySet ())
			{
				AxisOperation operation = new InOutAxisOperation (new QName (namespace, operationName));
				operation.setMessageReceiver (new Receiver ());
				service.addOperation (operation);
				service.mapActionToOperation ("urn:" + operationName, operation); //$NON-NLS-1$
			}
			axisConfiguration.addService (service);
		}
	}

	/**
	 * Runs an operation on the ObjectView that ObjectViewWebFilter hands on in the request.
	 */
	public static class Receiver extends AbstractInOutMessageReceiver
	{
		@Override
		public void invokeBusinessLogic (MessageContext inMessage, MessageContext outMessage) throws AxisFault
		{
			// The Receiver holds no view itself, so it reads the ObjectView stored under
			// ObjectViewWebFilter's class name plus ".ObjectView". If that attribute is absent,
			// the null view fails inside the try and comes back as a fault.
			HttpServletRequest request = (HttpServletRequest) inMessage.getProperty (HTTPConstants.MC_HTTP_SERVLETREQUEST);
			ObjectView objectView = (ObjectView) request.getAttribute (ObjectViewWebFilter.class.getName () + ".ObjectView"); //$NON-NLS-1$
			try
			{
				// The operation's local name is the operationPaths key it was deployed under, and
				// the first child of the SOAP or REST body is the request element.
				OMElement response = objectView.webService.serve (inMessage.getAxisOperation ().getName ().getLocalPart (), inMessage.getEnvelope ().getBody ().getFirstElement ());
				SOAPEnvelope envelope = getSOAPFactory (inMessage).getDefaultEnvelope ();
				envelope.getBody ().addChild (response);
				outMessage.setEnvelope (envelope);
			}
			catch (Exception exception)
			{
				// Any failure, such as a ConversionException or a reflection error, is turned into
				// an AxisFault for the caller.
				throw AxisFault.makeFault (exception);
			}
		}
	}

	/** Owner object of an operation */
	protected Object owner (String operationName) throws IllegalAccessException, InvocationTargetException
	{
		// Operation paths are dot-separated, and the owner is whatever the part before the last
		// dot resolves to: "a.b.customerRetrieve" resolves "a.b". A name missing from
		// operationPaths gives a null path, and a path without a dot makes substring throw.
		String path = objectView.operationPaths.get (operationName);
		return objectView.resolve (path.substring (0, path.lastIndexOf ('.')));
	}

	/** Name of an operation without its Retrieve, Update, Add or Delete */
	protected static String requestName (String operationName)
	{
		Matcher matcher = ObjectView.OPERATION_PATTERN.matcher (operationName);
		// A name that does not match ObjectView.OPERATION_PATTERN is used whole as the request
		// name.
		return matcher.matches () ? matcher.group (1) : operationName;
	}

	protected static Method method (Object owner, String prefix, String name, String suffix)
	{
		// The method name is the prefix, then the name passed through ObjectView.capitalize, then
		// the suffix. clientSetting checks the result for null, while the other callers invoke it
		// directly, so there a missing method ends in a NullPointerException.
		return ObjectView.getMethod (owner.getClass (), prefix + ObjectView.capitalize (name) + suffix);
	}

	/**
	 * Sets the request element as the request object, runs the operation as callExecutor does
	 * and answers the response.
	 */
	public OMElement serve (String operationName, OMElement requestElement) throws Exception
	{
		Object owner = owner (operationName);
		String name = requestName (operationName);
		// The setter's parameter type decides which class the request element is converted into.
		Method requestMutator = method (owner, "set", name, "Request"); //$NON-NLS-1$ //$NON-NLS-2$
		requestMutator.invoke (owner, toObject (requestMutator.getParameterTypes ()[0], requestElement));
		// The order matters: the request object must be set before the executor runs, and the
		// response is read only afterwards so that it reflects this call.
		objectView.callExecutor (objectView.operationPaths.get (operationName));
		Object response = method (owner, "get", name, "Response").invoke (owner); //$NON-NLS-1$ //$NON-NLS-2$
		// The answer is named <operation>Response in the request's namespace, matching the
		// response element that getSchema declares.
		return toElement (operationName + "Response", response, requestElement.getNamespace ()); //$NON-NLS-1$
	}

	/**
	 * Sends get&lt;Name&gt;Request() to the operation of this application's own service, REST or
	 * SOAP by client&lt;Name&gt;RequestType() (null: SOAP), JSON or XML by
	 * client&lt;Name&gt;MessageType(), and hands the answer to set&lt;Name&gt;Response.
	 */
	public void callService (Object owner, String name, String operationName) throws AxisFault, IllegalAccessException, InstantiationException, InvocationTargetException, MalformedURLException, ConversionException
	{
		HttpServletRequest request = (HttpServletRequest) VaadinService.getCurrentRequest ();
		if (request == null) throw new MalformedURLException ("No request to take the service URL from"); //$NON-NLS-1$
		String address = new URL (request.getScheme (), request.getServerName (), request.getServerPort (), request.getContextPath () + "/services/" + getServiceName ()).toString (); //$NON-NLS-1$
		// Each setting comes from client<Name><Setting>() when the owner has it, otherwise from
		// client<Setting>(), otherwise null.
		String requestType = (String) clientSetting (owner, name, "RequestType"); //$NON-NLS-1$
		String messageType = (String) clientSetting (owner, name, "MessageType"); //$NON-NLS-1$

		ServiceClient client = new ServiceClient (clientContext (), null);
		Options options = client.getOptions ();
		// A non-null request type selects REST: a POST to address/operation in the given message
		// type, application/xml by default. Otherwise the call is a SOAP request to the service
		// address, routed by the "urn:" action mapped in deploy.
		if (requestType != null)
		{
			options.setTo (new EndpointReference (address + "/" + operationName)); //$NON-NLS-1$
			options.setProperty (Constants.Configuration.ENABLE_REST, Constants.VALUE_TRUE);
			options.setProperty (Constants.Configuration.HTTP_METHOD, Constants.Configuration.HTTP_METHOD_POST);
			options.setProperty (Constants.Configuration.MESSAGE_TYPE, messageType != null ? messageType : "application/xml"); //$NON-NLS-1$
		}
		else
		{
			options.setTo (new EndpointReference (address));
			options.setAction ("urn:" + operationName); //$NON-NLS-1$
		}
		// Only a REST call with JSON sends an element without a namespace; every other call
		// qualifies it with the service namespace under the prefix tns.
		OMNamespace omNamespace = JSON.equals (messageType) && requestType != null ? null : OMAbstractFactory.getOMFactory ().createOMNamespace (namespace, "tns"); //$NON-NLS-1$
		Object requestObject = method (owner, "get", name, "Request").invoke (owner); //$NON-NLS-1$ //$NON-NLS-2$
		try
		{
			OMElement response = client.sendReceive (toElement (operationName, requestObject, omNamespace));
			Method responseMutator = method (owner, "set", name, "Response"); //$NON-NLS-1$ //$NON-NLS-2$
			// The setter's parameter type must be a concrete List class with a no-argument
			// constructor, because it is instantiated directly. The List interface itself would
			// fail with InstantiationException.
			Class listType = responseMutator.getParameterTypes ()[0];
			@SuppressWarnings ("unchecked")
			List<Object> list = (List<Object>) listType.newInstance ();
			for (Iterator<OMElement> items = response.getChildElements (); items.hasNext ();)
				list.add (toObject (ObjectView.elementType (listType), items.next ()));
			responseMutator.invoke (owner, list);
		}
		finally
		{
			// Runs in finally so the transport is released even when sending or converting fails.
			client.cleanupTransport ();
		}
	}

	protected static Object clientSetting (Object owner, String name, String setting) throws IllegalAccessException, InvocationTargetException
	{
		Method method = method (owner, "client", name, setting); //$NON-NLS-1$
		if (method == null) method = ObjectView.getMethod (owner.getClass (), "client" + setting); //$NON-NLS-1$
		return method != null ? method.invoke (owner) : null;
	}

	protected static synchronized ConfigurationContext clientContext () throws AxisFault
	{
		if (clientContext == null)
		{
			// Without a repository or configuration file, the client runs on Axis2's default
			// configuration.
			clientContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem (null, null);
			clientContext.getAxisConfiguration ().addMessageBuilder (JSON, new JSONOMBuilder ());
			clientContext.getAxisConfiguration ().addMessageFormatter (JSON, new JSONMessageFormatter ());
		}
		return clientContext;
	}

	// Conversion

	/** A simple value from its text */
	@SuppressWarnings ("unchecked")
	public static Object toObject (Class type, String text) throws ConversionException
	{
		// Primitive mutator types arrive here, and the checks below compare against wrapper
		// classes, so the type first passes through ObjectView.wrap.
		type = ObjectView.wrap (type);
		try
		{
			if (type == String.class) return text;
			// A character needs exactly one letter of text, and a boolean needs exactly "true" or
			// "false". So "TRUE" is rejected rather than read as false.
			if (type == Character.class && text.length () == 1) return text.charAt (0);
			if (type == Boolean.class && text.matches ("true|false")) return Boolean.valueOf (text); //$NON-NLS-1$
			// Enum constants are matched by exact name, which is the form toText writes through
			// toString.
			if (type.isEnum ()) return Enum.valueOf (type, text);
			// Dates are read from the xsd:dateTime lexical form that toText writes.
			if (Date.class.isAssignableFrom (type)) return DatatypeFactory.newInstance ().newXMLGregorianCalendar (text).toGregorianCalendar ().getTime ();
			// Numbers go through the type's String constructor after trimming: " 42 " for Integer
			// gives 42. Types with no such constructor fail reflectively and fall through.
			if (Number.class.isAssignableFrom (type)) return type.getConstructor (String.class).newInstance (text.trim ());
		}
		catch (IllegalArgumentException | ReflectiveOperationException | DatatypeConfigurationException exception)
		{
			// falls through to the exception below
		}
		// Reached for unsupported types and for text that does not parse, for example "'abc' is no
		// Integer".
		throw new ConversionException ("'" + text + "' is no " + type.getSimpleName ()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The text of a simple value, a date as xsd:dateTime */
	public static String toText (Object value) throws ConversionException
	{
		// Non-date values are written through toString, so callers must not pass null; toElement
		// skips null fields before calling this.
		if (!(value instanceof Date)) return value.toString ();
		// The calendar takes the default time zone, so the xsd:dateTime text carries that zone's
		// offset.
		GregorianCalendar calendar = new GregorianCalendar ();
		calendar.setTime ((Date) value);
		try
		{
			return DatatypeFactory.newInstance ().newXMLGregorianCalendar (calendar).toXMLFormat ();
		}
		catch (DatatypeConfigurationException exception)
		{
			throw new ConversionException (exception.getMessage ());
		}
	}

	/** An object of the type from an element whose children are its simple properties */
	public Object toObject (Class type, OMElement element) throws ConversionException, IllegalAccessException, InstantiationException, InvocationTargetException
	{
		// The type needs an accessible no-argument constructor. Fields with no child element keep
		// whatever value it gives them.
		Object object = type.newInstance ();
		Map<String, ObjectView.FieldInfo> fieldInfoMap = objectView.getFieldInfoMap (type);
		for (Iterator<OMElement> children = element.getChildElements (); children.hasNext ();)
		{
			OMElement child = children.next ();
			ObjectView.FieldInfo fieldInfo = fieldInfoMap.get (child.getLocalName ());
			// Children are matched by local name only, ignoring namespace. One unknown, non-simple
			// or read-only child rejects the whole element.
			if (fieldInfo == null || !fieldInfo.isSimple || fieldInfo.mutator == null) throw new ConversionException ("'" + child.getLocalName () + "' is no field of " + type.getSimpleName ()); //$NON-NLS-1$ //$NON-NLS-2$
			fieldInfo.mutator.invoke (object, toObject (fieldInfo.mutator.getParameterTypes ()[0], child.getText ()));
		}
		return object;
	}

	/** An element of the simple properties of an object, or of an element for each list item */
	public OMElement toElement (String name, Object value, OMNamespace omNamespace) throws IllegalAccessException, InvocationTargetException, ConversionException
	{
		OMFactory factory = OMAbstractFactory.getOMFactory ();
		OMElement element = factory.createOMElement (name, omNamespace);
		if (value instanceof List)
		{
			// Each list item becomes an element named after its class's simple name, the same name
			// addType gives the item element of a list type.
			for (Object item:(List) value) element.addChild (toElement (item.getClass ().getSimpleName (), item, omNamespace));
			return element;
		}
		// A null value gives an empty element.
		if (value == null) return element;
		for (Map.Entry<String, ObjectView.FieldInfo> entry:objectView.getFieldInfoMap (value.getClass ()).entrySet ())
		{
			ObjectView.FieldInfo fieldInfo = entry.getValue ();
			// Only simple, non-volatile fields are read. Fields that are null are left out rather
			// than written empty, so after a round trip through toObject they keep their
			// constructor defaults.
			Object fieldValue = fieldInfo.isSimple && !fieldInfo.isVolatile ? fieldInfo.accessor.invoke (value) : null;
			if (fieldValue != null) factory.createOMElement (entry.getKey (), omNamespace, element).setText (toText (fieldValue));
		}
		return element;
	}

	// Descriptions

	/** Request type of an operation and the element type of its response list */
	protected Class[] operationTypes (String operationName) throws IllegalAccessException, InvocationTargetException
	{
		Object owner = owner (operationName);
		String name = requestName (operationName);
		Class responseType = method (owner, "get", name, "Response").getReturnType (); //$NON-NLS-1$ //$NON-NLS-2$
		// The result holds three types: index 0 is the setter's request type, index 1 is the
		// getter's list type, and index 2 is that list's item type.
		return new Class[] {method (owner, "set", name, "Request").getParameterTypes ()[0], responseType, ObjectView.elementType (responseType)}; //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected static String xsdType (Class type)
	{
		type = ObjectView.wrap (type);
		// The XSD names used here differ from the Java class names.
		if (type == Integer.class) return "xsd:int"; //$NON-NLS-1$
		if (type == BigDecimal.class) return "xsd:decimal"; //$NON-NLS-1$
		if (type == BigInteger.class) return "xsd:integer"; //$NON-NLS-1$
		if (Date.class.isAssignableFrom (type)) return "xsd:dateTime"; //$NON-NLS-1$
		if (type == Character.class || type == String.class || type.isEnum ()) return "xsd:string"; //$NON-NLS-1$
		// Every other type uses its lowercased simple name: Long gives xsd:long, Double gives
		// xsd:double and Boolean gives xsd:boolean.
		return "xsd:" + type.getSimpleName ().toLowerCase (); //$NON-NLS-1$
	}

	/** The XML schema of the operations' elements and of their request and response types */
	protected Element getSchema (Document document) throws IllegalAccessException, InvocationTargetException
	{
		Element schema = document.createElementNS (XSD, "xsd:schema"); //$NON-NLS-1$
		schema.setAttribute ("targetNamespace", namespace); //$NON-NLS-1$
		schema.setAttribute ("elementFormDefault", "qualified"); //$NON-NLS-1$ //$NON-NLS-2$
		schema.setAttributeNS ("http://www.w3.org/2000/xmlns/", "xmlns:tns", namespace); //$NON-NLS-1$ //$NON-NLS-2$
		// Types are keyed by simple name, so each complexType is written once even when operations
		// share types. Two classes with the same simple name in different packages would share the
		// first definition written.
		Set<String> typeNames = new TreeSet<String> ();
		for (String operationName:objectView.operationPaths.keySet ())
		{
			Class[] types = operationTypes (operationName);
			addElement (schema, operationName, types[0].getSimpleName (), null);
			addElement (schema, operationName + "Response", types[1].getSimpleName (), null); //$NON-NLS-1$
			if (typeNames.add (types[0].getSimpleName ())) addType (schema, types[0].getSimpleName (), types[0], null);
			// The response type is a list, described as a sequence of its item element rather than
			// by its own fields.
			if (typeNames.add (types[1].getSimpleName ())) addType (schema, types[1].getSimpleName (), null, types[2]);
			if (typeNames.add (types[2].getSimpleName ())) addType (schema, types[2].getSimpleName (), types[2], null);
		}
		return schema;
	}

	protected static Element addElement (Element parent, String name, String type, String maxOccurs)
	{
		Element element = parent.getOwnerDocument ().createElementNS (XSD, "xsd:element"); //$NON-NLS-1$
		element.setAttribute ("name", name); //$NON-NLS-1$
		// Names that already carry the xsd: prefix are kept; class names are prefixed with tns:.
		element.setAttribute ("type", type.startsWith ("xsd:") ? type : "tns:" + type); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Whenever maxOccurs is given, the element is also made optional. Fields get "1", so each
		// may be absent but appears at most once, matching toElement's omission of nulls. List
		// items get "unbounded".
		if (maxOccurs != null)
		{
			element.setAttribute ("minOccurs", "0"); //$NON-NLS-1$ //$NON-NLS-2$
			element.setAttribute ("maxOccurs", maxOccurs); //$NON-NLS-1$
		}
		parent.appendChild (element);
		return element;
	}

	/** A complex type of the simple properties of a class, or of a list of items */
	protected void addType (Element schema, String name, Class type, Class itemType)
	{
		Document document = schema.getOwnerDocument ();
		Element complexType = document.createElementNS (XSD, "xsd:complexType"); //$NON-NLS-1$
		complexType.setAttribute ("name", name); //$NON-NLS-1$
		Element sequence = document.createElementNS (XSD, "xsd:sequence"); //$NON-NLS-1$
		complexType.appendChild (sequence);
		if (itemType != null) addElement (sequence, itemType.getSimpleName (), itemType.getSimpleName (), "unbounded"); //$NON-NLS-1$
		else for (Map.Entry<String, ObjectView.FieldInfo> entry:objectView.getFieldInfoMap (type).entrySet ())
		{
			if (entry.getValue ().isSimple && !entry.getValue ().isVolatile) addElement (sequence, entry.getKey (), xsdType (entry.getValue ().type), "1"); //$NON-NLS-1$
		}
		schema.appendChild (complexType);
	}

	/** Service address from the request URL: its part up to /services/, then the service name */
	protected String address (URL context)
	{
		String url = context.toString ();
		int index = url.indexOf ("/services/"); //$NON-NLS-1$
		// A URL ending in /app/services/shop?wsdl is cut before /services/ and gives
		// /app/services/shop. A URL without /services/ has the path appended to the whole URL.
		return (index >= 0 ? url.substring (0, index) : url) + "/services/" + getServiceName (); //$NON-NLS-1$
	}

	/** WSDL 1.1 document: schema, messages, port type, SOAP binding and service */
	public Document getWSDL (URL context) throws WSDLException, ParserConfigurationException, IllegalAccessException, InvocationTargetException
	{
		WSDLFactory factory = WSDLFactory.newInstance ();
		ExtensionRegistry registry = factory.newPopulatedExtensionRegistry ();
		Definition definition = factory.newDefinition ();
		definition.setExtensionRegistry (registry);
		definition.setQName (new QName (namespace, getServiceName ()));
		definition.setTargetNamespace (namespace);
		definition.addNamespace ("tns", namespace); //$NON-NLS-1$
		definition.addNamespace ("xsd", XSD); //$NON-NLS-1$
		definition.addNamespace ("soap", SOAP); //$NON-NLS-1$

		Types types = definition.createTypes ();
		Schema schema = (Schema) registry.createExtension (Types.class, new QName (XSD, "schema")); //$NON-NLS-1$
		// The schema is built in its own namespace-aware document and wrapped as a Schema
		// extension of the types section.
		schema.setElement (getSchema (newDocument ()));
		types.addExtensibilityElement (schema);
		definition.setTypes (types);

		PortType portType = definition.createPortType ();
		portType.setQName (new QName (namespace, getServiceName () + "PortType")); //$NON-NLS-1$
		portType.setUndefined (false);
		Binding binding = definition.createBinding ();
		binding.setQName (new QName (namespace, getServiceName () + "SOAPBinding")); //$NON-NLS-1$
		binding.setPortType (portType);
		binding.setUndefined (false);
		SOAPBinding soapBinding = (SOAPBinding) extension (registry, Binding.class, "binding"); //$NON-NLS-1$
		soapBinding.setStyle ("document"); //$NON-NLS-1$
		soapBinding.setTransportURI ("http://schemas.xmlsoap.org/soap/http"); //$NON-NLS-1$
		binding.addExtensibilityElement (soapBinding);

		for (String operationName:objectView.operationPaths.keySet ())
		{
			Operation operation = definition.createOperation ();
			operation.setName (operationName);
			operation.setUndefined (false);
			Input input = definition.createInput ();
			// Each operation gets document/literal messages. The input message <op>Request has one
			// part, "parameters", whose element is <op>. The output message <op>Response points to
			// the element <op>Response.
			input.setMessage (addMessage (definition, operationName, operationName + "Request")); //$NON-NLS-1$
			operation.setInput (input);
			Output output = definition.createOutput ();
			output.setMessage (addMessage (definition, operationName + "Response", operationName + "Response")); //$NON-NLS-1$ //$NON-NLS-2$
			operation.setOutput (output);
			portType.addOperation (operation);

			BindingOperation bindingOperation = definition.createBindingOperation ();
			bindingOperation.setName (operationName);
			bindingOperation.setOperation (operation);
			SOAPOperation soapOperation = (SOAPOperation) extension (registry, BindingOperation.class, "operation"); //$NON-NLS-1$
			soapOperation.setSoapActionURI ("urn:" + operationName); //$NON-NLS-1$
			bindingOperation.addExtensibilityElement (soapOperation);
			BindingInput bindingInput = definition.createBindingInput ();
			bindingInput.addExtensibilityElement (literalBody (registry, BindingInput.class));
			bindingOperation.setBindingInput (bindingInput);
			BindingOutput bindingOutput = definition.createBindingOutput ();
			bindingOutput.addExtensibilityElement (literalBody (registry, BindingOutput.class));
			bindingOperation.setBindingOutput (bindingOutput);
			binding.addBindingOperation (bindingOperation);
		}
		definition.addPortType (portType);
		definition.addBinding (binding);

		Port port = definition.createPort ();
		port.setName (getServiceName () + "SOAPPort"); //$NON-NLS-1$
		port.setBinding (binding);
		SOAPAddress soapAddress = (SOAPAddress) extension (registry, Port.class, "address"); //$NON-NLS-1$
		// The port address is the same service address that the REST and SOAP endpoints derive
		// from.
		soapAddress.setLocationURI (address (context));
		port.addExtensibilityElement (soapAddress);
		Service service = definition.createService ();
		service.setQName (new QName (namespace, getServiceName ()));
		service.addPort (port);
		definition.addService (service);
		return factory.newWSDLWriter ().getDocument (definition);
	}

	protected static ExtensibilityElement extension (ExtensionRegistry registry, Class parentType, String name) throws WSDLException
	{
		return registry.createExtension (parentType, new QName (SOAP, name));
	}

	protected static SOAPBody literalBody (ExtensionRegistry registry, Class parentType) throws WSDLException
	{
		SOAPBody soapBody = (SOAPBody) extension (registry, parentType, "body"); //$NON-NLS-1$
		// Literal use sends the schema elements unchanged as the SOAP body, which is what serve
		// reads and answers.
		soapBody.setUse ("literal"); //$NON-NLS-1$
		return soapBody;
	}

	protected Message addMessage (Definition definition, String elementName, String messageName)
	{
		Message message = definition.createMessage ();
		message.setQName (new QName (namespace, messageName));
		message.setUndefined (false);
		Part part = definition.createPart ();
		part.setName ("parameters"); //$NON-NLS-1$
		part.setElementName (new QName (namespace, elementName));
		message.addPart (part);
		definition.addMessage (message);
		return message;
	}

	protected static Document newDocument () throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
		// Namespace awareness is needed for the createElementNS calls and the tns and xsd prefixes
		// in the schema and WADL.
		factory.setNamespaceAware (true);
		return factory.newDocumentBuilder ().newDocument ();
	}

	/** WADL document: the schema, and a POST resource of XML or JSON for each operation */
	public Document getWADL (URL context) throws ParserConfigurationException, IllegalAccessException, InvocationTargetException
	{
		Document document = newDocument ();
		Element application = document.createElementNS (WADL, "application"); //$NON-NLS-1$
		application.setAttributeNS ("http://www.w3.org/2000/xmlns/", "xmlns:tns", namespace); //$NON-NLS-1$ //$NON-NLS-2$
		document.appendChild (application);
		Element grammars = wadlElement (application, "grammars"); //$NON-NLS-1$
		// The schema is built directly in this document, so it can be appended without importing
		// nodes.
		grammars.appendChild (getSchema (document));
		Element resources = wadlElement (application, "resources"); //$NON-NLS-1$
		// The base ends with "/", so each resource path resolves to address/operation, the same
		// endpoint callService uses for REST.
		resources.setAttribute ("base", address (context) + "/"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String operationName:objectView.operationPaths.keySet ())
		{
			Element resource = wadlElement (resources, "resource"); //$NON-NLS-1$
			resource.setAttribute ("path", operationName); //$NON-NLS-1$
			Element method = wadlElement (resource, "method"); //$NON-NLS-1$
			method.setAttribute ("name", "POST"); //$NON-NLS-1$ //$NON-NLS-2$
			method.setAttribute ("id", operationName); //$NON-NLS-1$
			String[] elementNames = {operationName, operationName + "Response"}; //$NON-NLS-1$
			String[] messageNames = {"request", "response"}; //$NON-NLS-1$ //$NON-NLS-2$
			for (int index = 0; index < messageNames.length; index++)
			{
				Element message = wadlElement (method, messageNames[index]);
				// Request and response are each offered as JSON, without an element, and as XML
				// bound to tns:<op> or tns:<op>Response.
				wadlElement (message, "representation").setAttribute ("mediaType", JSON); //$NON-NLS-1$ //$NON-NLS-2$
				Element representation = wadlElement (message, "representation"); //$NON-NLS-1$
				representation.setAttribute ("mediaType", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
				representation.setAttribute ("element", "tns:" + elementNames[index]); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return document;
	}

	protected static Element wadlElement (Element parent, String name)
	{
		Element element = parent.getOwnerDocument ().createElementNS (WADL, name);
		parent.appendChild (element);
		return element;
	}
}
