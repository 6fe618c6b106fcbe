/*
 * DOM and XPath helpers that parse a string into a Document, select elements by tag name or by
 * XPath, and read an element's text from its first child node. A parse failure gives null, while
 * an XPath failure gives an empty list.
 */
package com.obladex.prometheus.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParserUtils {
    /**
     * Uses the default factory settings; parser configuration, SAX and IO errors are logged and
     * give null.
     */
    public static Document getDomElement(String xmlContent) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlContent));
            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }
        return doc;
    }

    public static String getAttributeValue(Element element, String name) {
        // Under DOM, an absent attribute gives an empty string.
        return element.getAttribute(name);
    }

    public static String getFirstElementValueByTagName(Element element, String tagName) {
        return getElementValue(getFirstElementByTagName(element, tagName));
    }

    /**
     * Only the first child node's value is used, so <name>abc</name> gives "abc", while text split
     * by a nested element is cut at the first piece.
     */
    public static String getElementValue(Element firstElement) {
        if (firstElement == null) {
            return null;
        }
        Node nodeValue = firstElement.getChildNodes().item(0);
        return nodeValue.getNodeValue();
    }

    /**
     * The DOM search covers all descendants in document order, not just direct children; it
     * returns the first match or null.
     */
    public static Element getFirstElementByTagName(Element element, String tagName) {
        NodeList nodeList = element.getElementsByTagName(tagName);
        int countElement;
        countElement = nodeList != null ? nodeList.getLength() : 0;
        if (countElement >= 1) {
            return (Element) nodeList.item(0);
        }
        return null;
    }

    /**
     * Uses the same descendant search as getFirstElementByTagName but keeps every match, in
     * document order.
     */
    public static List<Element> getElementsByTagName(Element element, String tagName) {
        List<Element> listElements = new ArrayList<>();
        NodeList nodeList = element.getElementsByTagName(tagName);
        int countElement;
        countElement = nodeList != null ? nodeList.getLength() : 0;
        for (int i = 0; i < countElement; i++) {
            listElements.add((Element) nodeList.item(i));
        }
        return listElements;
    }

    /**
     * Compiles the expression on each call, and every selected node is cast to Element; an invalid
     * expression is printed and gives an empty list.
     */
    public static List<Element> getListElementsFromXPathExpression(Document doc, XPath xpath, String expression) {
        List<Element> listElements = new ArrayList<>();
        int countElements;
        try {
            XPathExpression compiledExpression = xpath.compile(expression);
            NodeList nodeSet = (NodeList) compiledExpression.evaluate(doc, XPathConstants.NODESET);
            countElements = nodeSet != null ? nodeSet.getLength() : 0;
            for (int i = 0; i < countElements; i++) {
                listElements.add((Element) nodeSet.item(i));
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        return listElements;
    }
}
