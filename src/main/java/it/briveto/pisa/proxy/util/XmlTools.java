/*
 * Parses streams into namespace-aware DOM documents, looks up elements by XPath, escapes text,
 * indents a DOM in place and serializes documents as UTF-8. docGenerate and copyDocToOutputStream
 * close the stream they are given, even when they fail. dumpXML indents before writing when asked,
 * so it changes the caller's document.
 */
package it.briveto.pisa.proxy.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XmlTools
 * DOM parsing, XPath look-ups and serialization.
 */
public class XmlTools {

    public static Document docGenerate(InputStream in) throws Exception {
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	factory.setNamespaceAware(true);
	try {
	    return factory.newDocumentBuilder().parse(in);
	} finally {
	    // The input is closed even when parsing throws.
	    in.close();
	}
    }

    /**
     * Escapes a text to stand as the content of an XML element.
     */
    public static String escapeText(String text) {
	// "&" is replaced first so that the "&" produced by "&lt;" is not escaped again: "a<b" gives
	// "a&lt;b", not "a&amp;lt;b".
	return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    public static Element getElementByXPath(String xpath, Document doc) throws Exception {
	// The first matching node in document order is cast to Element. No match gives null, and a
	// match that is not an element throws ClassCastException.
	return (Element)XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODE);
    }

    /**
     * Writes the document to a file, indented where asked.
     */
    public static void dumpXML(Document doc, File file, boolean indent) throws Exception {
	if (indent) {
	    indent(doc);
	}
	copyDocToOutputStream(doc, new FileOutputStream(file));
    }

    /**
     * Indents the document in place: each element that holds elements and no text gets one child a line.
     */
    public static void indent(Document doc) {
	// The root starts with the margin "\n", so its children get "\n  " and each deeper level adds
	// two more spaces.
	indent(doc.getDocumentElement(), "\n");
    }

    private static void indent(Element element, String margin) {
	boolean hasElements = false;
	for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
	    if (node.getNodeType() == Node.ELEMENT_NODE) {
		hasElements = true;
	    } else if (node.getNodeType() == Node.CDATA_SECTION_NODE || (node.getNodeType() == Node.TEXT_NODE && !node.getNodeValue().trim().isEmpty())) {
		// Mixed content (a CDATA section or any non-blank text) leaves this element and everything
		// below it untouched.
		return;
	    }
	}
	if (!hasElements) {
	    // An element holding no child elements, only whitespace or nothing, is not changed.
	    return;
	}
	Node node = element.getFirstChild();
	while (node != null) {
	    // The next sibling is read first because removeChild detaches the node and would end the
	    // walk.
	    Node next = node.getNextSibling();
	    if (node.getNodeType() == Node.TEXT_NODE) {
		// Existing whitespace text is dropped. Every other child, including comments, gets the new
		// margin before it, and elements are indented recursively.
		element.removeChild(node);
	    } else {
		element.insertBefore(element.getOwnerDocument().createTextNode(margin + "  "), node);
		if (node.getNodeType() == Node.ELEMENT_NODE) {
		    indent((Element)node, margin + "  ");
		}
	    }
	    node = next;
	}
	// The closing margin puts the end tag on its own line: <a><b/></a> becomes "<a>\n
	// <b/>\n</a>".
	element.appendChild(element.getOwnerDocument().createTextNode(margin));
    }

    public static void copyDocToOutputStream(Document doc, OutputStream out) throws Exception {
	try {
	    Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    transformer.transform(new DOMSource(doc), new StreamResult(out));
	} finally {
	    // The output is closed even when the transformation fails.
	    out.close();
	}
    }
}
