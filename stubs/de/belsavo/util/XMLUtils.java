// Stand-in for the library de.belsavo.util, which no registry serves: only what this project calls.
package de.belsavo.util;

import de.belsavo.util.functional.Option;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public final class XMLUtils {

    private XMLUtils() {
    }

    /** The root element of the parsed file; none when the file is missing or not well-formed. */
    public static Option<Element> getXmlSourceRootElement(final File file) {
        if (!file.isFile()) {
            return Option.none();
        }
        try {
            final javax.xml.parsers.DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new ErrorHandler() {
                public void warning(final SAXParseException e) {
                }

                public void error(final SAXParseException e) {
                }

                public void fatalError(final SAXParseException e) throws SAXParseException {
                    throw e;
                }
            });
            return Option.maybe(builder.parse(file).getDocumentElement());
        } catch (final Exception e) {
            return Option.none();
        }
    }

    /** The first child element of that name, or null. */
    public static Element getChildByName(final Node node, final String name) {
        final List<Node> children = getChildrenByName(node, name);
        return children.isEmpty() ? null : (Element) children.get(0);
    }

    /** The child elements of that name, in document order. */
    public static List<Node> getChildrenByName(final Node node, final String name) {
        final List<Node> result = new ArrayList<Node>();
        final NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                result.add(child);
            }
        }
        return result;
    }

    public static List<Node> allChildrenNamed(final String name, final Node node) {
        return getChildrenByName(node, name);
    }

    /** The value of the attribute, or null. */
    public static String getAttributeByName(final Node node, final String name) {
        if (node == null || node.getAttributes() == null) {
            return null;
        }
        final Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /** The text of the first child of that name; null when there is no such child. */
    public static String getChildTextValueByName(final Node node, final String name) {
        final Element child = getChildByName(node, name);
        return child == null ? null : getNodeTextValue(child);
    }

    public static String getNodeTextValue(final Node node) {
        return node.getTextContent();
    }

    /** Writes the document after an XML declaration that names the given encoding. */
    public static void serializeDocumentToWriter(final Document document, final Writer writer, final String encoding)
            throws IOException {
        writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // Characters that the encoding lacks are then written as character references. The
            // root element is given, since a parsed document's own encoding would win over this one.
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.transform(new DOMSource(document.getDocumentElement()), new StreamResult(writer));
        } catch (final TransformerException e) {
            throw new IOException(e);
        }
    }
}
