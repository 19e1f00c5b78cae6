/*
 * Exposes an object supplied by a subclass as a web service under the "services" path, passing
 * every other request down the chain. For a matching request it builds an ObjectView around that
 * object, the request locale and the servlet context. A "wsdl" or "wadl" query returns the
 * generated XML directly. Any other matching request is marked with an attribute and forwarded to
 * the dispatcher named "AxisServlet". The attribute keeps the forwarded pass from being handled
 * twice.
 */
package org.vaadin.objectview;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.wsdl.WSDLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class ObjectViewWebFilter implements Filter {

	/**
	 * Set by init and read in doFilter, so init must run before any request is filtered.
	 */
	protected FilterConfig config = null;

	/**
	 * Called once for each handled request; the result is the object the ObjectView describes.
	 */
	public abstract Object getObject();

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig config) {
		this.config = config;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException,
			IOException {

		Exception exception = null;
		String relativeUri = ((HttpServletRequest) request).getPathInfo();

		// A null path info becomes an empty string, so it has no tokens and the request passes
		// through. Empty segments are skipped, so "/services/Calc" and "//services/Calc" both
		// yield "services" first.
		StringTokenizer tokens = new StringTokenizer(relativeUri != null ? relativeUri : "", "/");
		if (!tokens.hasMoreTokens() || !tokens.nextToken().equals("services")
				|| request.getAttribute(ObjectViewWebFilter.class.getName() + ".ObjectView") != null) {

			chain.doFilter(request, response);
			return;
		}

		try {

			ObjectView objectView = new ObjectView();
			Object object = getObject();

			objectView.setup(object, request.getLocale(), config.getServletContext());
			// getRequestURL leaves out the query string, so "?wsdl" does not end up in the context
			// URL given to the generators.
			URL context = new URL(((HttpServletRequest) request).getRequestURL().toString());

			@SuppressWarnings("rawtypes")
			Map parameterMap = request.getParameterMap();
			if (parameterMap != null) {

				Document document = null;
				// Reads the first value of a parameter with an empty name, so "?=wadl" also
				// selects WADL.
				String[] values = (String[]) parameterMap.get("");
				String value = values != null && values.length > 0 ? values[0] : null;

				// WSDL is tested first, so a query naming both formats gets WSDL.
				if (parameterMap.containsKey("wsdl") || "wsdl".equals(value)) {
					document = objectView.webService.getWSDL(context);
				} else if (parameterMap.containsKey("wadl") || "wadl".equals(value)) {
					document = objectView.webService.getWADL(context);
				}

				// The document is the whole answer; the request is not forwarded.
				if (document != null) {

					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();
					DOMSource xmlSource = new DOMSource(document);

					transformer.transform(xmlSource, new StreamResult(response.getOutputStream()));
					return;
				}
			}

			RequestDispatcher requestDispatcher = config.getServletContext().getNamedDispatcher("AxisServlet");

			objectView.webService.getWSDL(context);

			// Mark the request so the forwarded pass is not handled again by this filter
			request.setAttribute(ObjectViewWebFilter.class.getName() + ".ObjectView", objectView);
			requestDispatcher.forward(request, response);

		} catch (ClassNotFoundException e) {
			exception = e;
		} catch (IllegalAccessException e) {
			exception = e;
		} catch (InstantiationException e) {
			exception = e;
		} catch (InvocationTargetException e) {
			exception = e;
		} catch (NoSuchMethodException e) {
			exception = e;
		} catch (ParserConfigurationException e) {
			exception = e;
		} catch (SAXException e) {
			exception = e;
		} catch (TransformerException e) {
			exception = e;
		} catch (URISyntaxException e) {
			exception = e;
		} catch (WSDLException e) {
			exception = e;
		}

		// Only the checked exceptions caught above are wrapped here; IOException and
		// ServletException propagate unchanged.
		if (exception != null) {
			throw new ServletException(exception);
		}
	}
}
