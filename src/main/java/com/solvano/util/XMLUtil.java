/*
 * Turns DOM trees into strings and runs XPath queries against DOM nodes, returning strings, single
 * nodes, iterators or lists. Every dump method passes a node to a stylesheet-free Transformer that
 * writes into a StringWriter; the three differ only in their indentation settings. Most queries
 * come in pairs: a String-path form that builds a factory and compiles the path on each call, and
 * an XPathExpression form that lets callers compile once and reuse.
 */
package com.solvano.util;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XMLUtil {

	/* ======================================================================
	 * Logger
	 */
	protected static Log log = LogFactory.getLog(XMLUtil.class);
	
	// -------------------------------------------------------------
	
	public static String dumpXML(Document doc) {
		// A Transformer created without a stylesheet copies the tree unchanged into text. The
		// indent-amount key in the xml.apache.org namespace sets one space per nesting level on
		// processors that recognise it.
		StringWriter sw = new StringWriter();
		TransformerFactory tfactory = TransformerFactory.newInstance();
		try {
			Transformer serializer = tfactory.newTransformer();
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "1");
			serializer.transform(new DOMSource(doc), new StreamResult(sw));
		} catch (TransformerException e) {
			// TransformerException is checked, so wrapping it in RuntimeException keeps the
			// signature free of throws clauses and callers see serialization failures only as
			// unchecked errors.
			throw new RuntimeException(e);
		} 
		return sw.toString();
	}

	// -------------------------------------------------------------
	
	public static String dumpXML(Node n) {
		StringWriter sw = new StringWriter();
		TransformerFactory tfactory = TransformerFactory.newInstance();
		try {
			Transformer serializer = tfactory.newTransformer();
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "1");
			serializer.transform(new DOMSource(n), new StreamResult(sw));
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		} 
		return sw.toString();
	}
	
	// -------------------------------------------------------------
	
	public static String dumpRawXML(Node n) {
		StringWriter sw = new StringWriter();
		TransformerFactory tfactory = TransformerFactory.newInstance();
		try {
			Transformer serializer = tfactory.newTransformer();
			// With indentation off, the output keeps the whitespace exactly as it sits in the
			// tree. That suits text that will be compared or parsed again.
			serializer.setOutputProperty(OutputKeys.INDENT, "no");
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "0");
			serializer.transform(new DOMSource(n), new StreamResult(sw));
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		} 
		return sw.toString();
	}
	
	// ======================================================================
	
	public static String getValue(Object n, String path) 
			throws XPathExpressionException {
		// XPath string conversion returns the string value of the first match in document order,
		// or an empty string, not null, when nothing matches.
		return XPathFactory.newInstance().newXPath().evaluate(path, n);
	}
	
	// -------------------------------------------------------------
	
	public static String getValue(Element conf, String path, String defaultValue) 
			throws XPathExpressionException {
		// Evaluating as STRING applies XPath string conversion, so the result is a String: the
		// text of the first matched node in document order, or an empty string when nothing
		// matches, which gives the default value.
		Object obj = XPathFactory.newInstance().newXPath()
				.compile(path).evaluate(conf, XPathConstants.STRING);
		// The empty-string test sends an element that is present but has empty text to
		// defaultValue, just like a path with no match.
		if (obj == null || "".equals(obj)) {
			return defaultValue;
		} else if (obj instanceof String) {
			return (String)obj;
		} else if (obj instanceof Text) {
			return ((Text)obj).getTextContent();
		} else if (obj instanceof Node) {
			return getText(obj);
		} else {
			return obj.toString();
		}
	}

	// -------------------------------------------------------------
	
	public static String getText(Object n) {
		if (n instanceof Text) {
			return ((Text)n).getTextContent();
		} else if (n instanceof Element) {
			// Child texts are collected recursively and joined with single spaces. For
			// <a>x<b>y</b>z</a> the children give "x", "y" and "z", so the result is "x y z".
			NodeList nl = ((Element)n).getChildNodes();
			StringBuffer sb = null;
			String s;
			int il = nl.getLength();
			for (int i = 0; i < il; ++i) {
				s = getText(nl.item(i));
				// Children that are neither Text nor Element, such as comments, yield null and are
				// skipped without adding a separator.
				if (s == null) {
					continue;
				}
				if (sb == null) {
					sb = new StringBuffer();
				} else {
					sb.append(' ');
				}
				sb.append(s);
			}
			// sb stays null until some child yields text, so an element with no text descendants
			// returns null rather than an empty string.
			if (sb == null) {
				return null;
			}
			return sb.toString();
		} else {
			return null;
		}
	}
	
	// ======================================================================
	
	public static Node getNode(Object n, String path) 
			throws XPathExpressionException {
		// Evaluating as NODE gives the first match in document order, or null when the path
		// matches nothing.
		return (Node)XPathFactory.newInstance().newXPath()
				.compile(path).evaluate(n, XPathConstants.NODE);
	}
	
	// -------------------------------------------------------------
	
	public static Node getNode(Object n, XPathExpression path) 
			throws XPathExpressionException {
		// A precompiled expression avoids a factory and compile step on each call when the same
		// path is applied to many nodes.
		return (Node)path.evaluate(n, XPathConstants.NODE);
	}
	
	// -------------------------------------------------------------
	
	public static Element getElement(Object n, String path) 
			throws XPathExpressionException {
		// The cast throws ClassCastException if the first match is an attribute or text node. No
		// match returns null.
		return (Element)XPathFactory.newInstance().newXPath()
				.compile(path).evaluate(n, XPathConstants.NODE);
	}
	
	// -------------------------------------------------------------
	
	public static Element getElement(Object n, XPathExpression path) 
			throws XPathExpressionException {
		return (Element)path.evaluate(n, XPathConstants.NODE);
	}
	
	// ======================================================================
	
	public static Iterator<Node> getNodes(Object n, String path) 
			throws XPathExpressionException {
		NodeList nl = (NodeList)XPathFactory.newInstance().newXPath()
				.compile(path).evaluate(n, XPathConstants.NODESET);
		// An anonymous class cannot declare a constructor, so init sets the fields and returns
		// this, letting construction chain straight into the return.
		return new Iterator<Node>() {
			NodeList nl;
			int i, il;
			protected Iterator<Node> init(NodeList nl) {
				this.nl = nl;
				this.i = 0;
				this.il = nl.getLength();
				return this;
			}
			@Override
			public boolean hasNext() {
				if (i < il) {
					return true;
				} else {
					return false;
				}
			}
			@Override
			public Node next() {
				// Callers must check hasNext first. Past the end, NodeList.item returns null
				// instead of an exception being thrown.
				return nl.item(i++);
			}
			@Override
			public void remove() {
				// Removal is refused, so matched nodes cannot be detached through the iterator.
				throw new RuntimeException("Not supported.");
			}
		}.init(nl);
	}

	// -------------------------------------------------------------
	
	public static Iterator<Node> getNodes(Object n, XPathExpression path) 
			throws XPathExpressionException {
		NodeList nl = (NodeList)path.evaluate(n, XPathConstants.NODESET);
		return new Iterator<Node>() {
			NodeList nl;
			int i, il;
			protected Iterator<Node> init(NodeList nl) {
				this.nl = nl;
				this.i = 0;
				this.il = nl.getLength();
				return this;
			}
			@Override
			public boolean hasNext() {
				if (i < il) {
					return true;
				} else {
					return false;
				}
			}
			@Override
			public Node next() {
				return nl.item(i++);
			}
			@Override
			public void remove() {
				throw new RuntimeException("Not supported.");
			}
		}.init(nl);
	}
	
	// -------------------------------------------------------------
	
	public static Iterator<Element> getElements(Object n, String path) 
			throws XPathExpressionException {
		NodeList nl = (NodeList)XPathFactory.newInstance().newXPath()
				.compile(path).evaluate(n, XPathConstants.NODESET);
		return new Iterator<Element>() {
			NodeList nl;
			int i, il;
			protected Iterator<Element> init(NodeList nl) {
				this.nl = nl;
				this.i = 0;
				this.il = nl.getLength();
				return this;
			}
			@Override
			public boolean hasNext() {
				if (i < il) {
					return true;
				} else {
					return false;
				}
			}
			@Override
			public Element next() {
				// Each item is cast only when it is retrieved, so a non-element match shows up as
				// ClassCastException from next(), not when the iterator is created.
				return (Element)nl.item(i++);
			}
			@Override
			public void remove() {
				throw new RuntimeException("Not supported.");
			}
		}.init(nl);
	}
	
	// -------------------------------------------------------------
	
	public static Iterator<Element> getElements(Object n, XPathExpression path) 
			throws XPathExpressionException {
		NodeList nl = (NodeList)path.evaluate(n, XPathConstants.NODESET);
		return new Iterator<Element>() {
			NodeList nl;
			int i, il;
			protected Iterator<Element> init(NodeList nl) {
				this.nl = nl;
				this.i = 0;
				this.il = nl.getLength();
				return this;
			}
			@Override
			public boolean hasNext() {
				if (i < il) {
					return true;
				} else {
					return false;
				}
			}
			@Override
			public Element next() {
				// As in the String-path form, the cast happens on each next() call, and iterating
				// stops once the count read in init is reached.
				return (Element)nl.item(i++);
			}
			@Override
			public void remove() {
				throw new RuntimeException("Not supported.");
			}
		}.init(nl);
	}
	
	// ======================================================================
	
	public static List<Element> getElementList(Object n, String path) 
			throws XPathExpressionException {
		NodeList nl = (NodeList)XPathFactory.newInstance().newXPath()
				.compile(path).evaluate(n, XPathConstants.NODESET);
		// Matches are copied in document order into a new list, which the caller can keep or
		// modify without touching the NodeList. No matches gives an empty list.
		List<Element> lst = new LinkedList<Element>();
		int il = nl.getLength();
		for (int i = 0; i < il; ++i) {
			// The cast runs while copying, so a single non-element match makes the whole call fail
			// with ClassCastException.
			lst.add((Element)nl.item(i));
		}
		return lst;
	}
	
	// -------------------------------------------------------------
	
	public static List<Element> getElementList(Object n, XPathExpression path) 
			throws XPathExpressionException {
		NodeList nl = (NodeList)path.evaluate(n, XPathConstants.NODESET);
		List<Element> lst = new LinkedList<Element>();
		int il = nl.getLength();
		for (int i = 0; i < il; ++i) {
			// Same copy and cast as the String-path form, applied to a caller-compiled expression.
			lst.add((Element)nl.item(i));
		}
		return lst;
	}
	
}
