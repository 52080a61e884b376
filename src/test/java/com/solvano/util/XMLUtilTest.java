/*
 * Tests XMLUtil's serialisation and XPath helpers on one small document that holds text, a nested
 * element, a comment and an empty element, parsed with HibernateUtilTest.parse.
 */
package com.solvano.util;

import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtilTest{
	static final String XML = "<a><b x=\"1\">t<c>u</c></b><!--k--><d/></a>";
	
	/**
	 * Joins the node names, so both the order and the number of results are checked in one string.
	 */
	static String names(Iterator<? extends Node> itr){
		StringBuilder sb = new StringBuilder();
		while(itr.hasNext())
			sb.append(itr.next().getNodeName());
		return sb.toString();
	}
	
	@Test
	public void dumpsIndentedAndRaw() throws Exception{
		Document d = HibernateUtilTest.parse(XML);
		String raw = XMLUtil.dumpRawXML(d);
		// The raw dump is expected to be the XML declaration followed by the unchanged markup.
		assertTrue(raw, raw.startsWith("<?xml") && raw.endsWith("?>" + XML));
		String dump = XMLUtil.dumpXML(d);
		// Each nesting level indents one space deeper, and dumping b alone starts counting from b.
		assertTrue(dump, dump.startsWith("<?xml") && dump.contains("\n <b x=\"1\">") && dump.contains("\n  <c>u</c>"));
		Node b = XMLUtil.getNode(d, "/a/b");
		assertTrue(XMLUtil.dumpXML(b).contains("\n <c>u</c>"));
	}
	
	@Test
	public void valuesAndTexts() throws Exception{
		Document d = HibernateUtilTest.parse(XML);
		assertEquals("1", XMLUtil.getValue(d, "/a/b/@x"));
		// A path with no match is expected to give "" rather than null.
		assertEquals("", XMLUtil.getValue(d, "/a/none"));
		Element a = d.getDocumentElement();
		// Expected to join the text of the match, "t" and "u" giving "tu", and to return the
		// default when nothing matches.
		assertEquals("tu", XMLUtil.getValue(a, "b", "def"));
		assertEquals("def", XMLUtil.getValue(a, "none", "def"));
		// getText is expected to join the text pieces with a space, and to return null for an
		// element without text or for a comment.
		assertEquals("t u", XMLUtil.getText(XMLUtil.getNode(d, "/a/b")));
		assertNull(XMLUtil.getText(XMLUtil.getNode(d, "/a/d")));
		assertNull(XMLUtil.getText(XMLUtil.getNode(d, "/a/comment()")));
	}
	
	@Test
	public void nodesAndElementsByStringAndCompiledPath() throws Exception{
		Document d = HibernateUtilTest.parse(XML);
		XPathExpression bd = XPathFactory.newInstance().newXPath().compile("//b|//d");
		assertEquals("b", XMLUtil.getNode(d, bd).getNodeName());
		assertEquals("c", XMLUtil.getElement(d, "//c").getNodeName());
		assertEquals("b", XMLUtil.getElement(d, bd).getNodeName());
		assertNull(XMLUtil.getElement(d, "//none"));
		assertEquals("bcd", names(XMLUtil.getNodes(d, "/a//*")));
		assertEquals("bd", names(XMLUtil.getNodes(d, bd)));
		assertEquals("bcd", names(XMLUtil.getElements(d, "/a//*")));
		assertEquals("bd", names(XMLUtil.getElements(d, bd)));
		assertEquals("bcd", names(XMLUtil.getElementList(d, "/a//*").iterator()));
		List<Element> l = XMLUtil.getElementList(d, bd);
		assertEquals("bd", names(l.iterator()));
		try{
			// //text() matches text nodes, so building a list of Elements is expected to throw
			// ClassCastException.
			XMLUtil.getElementList(d, "//text()");
			fail();
		}catch(ClassCastException e){
		}
	}
}
