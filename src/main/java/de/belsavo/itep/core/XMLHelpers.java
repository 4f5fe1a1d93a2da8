package de.belsavo.itep.core;

import de.belsavo.util.XMLUtils;
import de.belsavo.util.collection.CollectionUtils;
import de.belsavo.util.functional.Option;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class with several XML-helpers
 */
public enum XMLHelpers {
	/**
	 * With no constants this enum cannot be instantiated, so it serves only as a holder for static
	 * helpers.
	 */
	;

	/**
	 * Returns the content of the "main" type definition in the exported data.
	 * 
	 * The first lines of the file are read with several encodings in turn
	 * until a type definition is recognized.
	 * 
	 * @param exportOrReportFile
	 *        the file to analyse.
	 * @return the main type definition: "itb-export-report" or
	 *         "itb-import-report" or empty string if neither of the two
	 *         mentioned type definitions can be found.
	 */
	public static String getXMLMainType(File exportOrReportFile) {
		String result = ""; // indicates that neither "itb-export-report" nor
							// "itb-import-report" was found at the
							// beginning of the file

		BufferedReader inReader = null;
		try {
			String inLine;
			// These flags are declared outside the encoding loop, so they are not reset when the
			// next encoding is tried.
			boolean expansionFound = false;
			boolean settingFound = false;

			List<String> encodingList = new ArrayList<String>();
			encodingList.add("utf-16"); //$NON-NLS-1$
			encodingList.add("utf-8"); //$NON-NLS-1$
			encodingList.add("iso-8859-15"); //$NON-NLS-1$

			// Each encoding reopens the file from the start, because a reader cannot switch
			// charset midway. UTF-16 is tried first; other bytes decoded as UTF-16 yield text that
			// matches no header, so the loop falls through to the next encoding.
			encodingLoop:
			for (int encIdx = 0; encIdx < encodingList.size(); encIdx++) {
				if (inReader != null) {
					inReader.close();
				}
				inReader = new BufferedReader(new InputStreamReader(
						new FileInputStream(exportOrReportFile),
						encodingList.get(encIdx)));

				// Only the first ten lines are checked, and the whole header must sit on one line.
				for (int lineCounter = 0; lineCounter < 10; lineCounter++) {
					inLine = inReader.readLine();
					if (inLine != null) {
						if (inLine.contains("<itb-export-report ")) { //$NON-NLS-1$
							if (inLine.contains("setting=\"2\"")) { //$NON-NLS-1$
								settingFound = true;
							}
							else if (inLine.contains("setting=\"1\"")) { //$NON-NLS-1$
								settingFound = true;
							}
							else if (inLine.contains("setting=\"0\"")) { //$NON-NLS-1$
								settingFound = true;
							}
							if (inLine.contains("expansion=\"1\"")) { //$NON-NLS-1$
								expansionFound = true;
							}
							if (settingFound && expansionFound) {
								result = "itb-export-report"; //$NON-NLS-1$
								break encodingLoop;
							}
							// incomplete export header: try the next encoding
							break;
						}
						else if (inLine.contains("<itb-import-report ")) { //$NON-NLS-1$
							result = "itb-import-report"; //$NON-NLS-1$
							break encodingLoop;
						}
					}
					else {
						// A file shorter than ten lines ends the scan for this encoding, and the
						// next one is tried.
						break;
					}
				}
			}

		}
		catch (UnsupportedEncodingException e) {
			// do nothing, leave result unchanged: empty string.
		}
		catch (IOException e) {
			// do nothing, leave result unchanged: empty string.
		}
		finally {
			// A failure while closing resets the result to empty, even if a type was already
			// found.
			try {
				if (inReader != null) {
					inReader.close();
				}
			}
			catch (IOException e) {
				// closing failed: report no type
				result = "";
			}
		}

		return result;
	}

	/**
	 * Searches all descendants in document order, not only direct children. It returns null for a
	 * non-element or an element without children, and a NodeList otherwise.
	 */
	public static NodeList findNamedChildNodesRecursive(Node node, String nodeName) {
		if (node instanceof Element) {
			if (node.hasChildNodes()) {
				return ((Element) node).getElementsByTagName(nodeName);
			}
		}
		return null;
	}

	/**
	 * Finds attributed named child node.
	 * 
	 * @param node
	 *        the node where the search starts.
	 * @param nodeName
	 *        the name of the child node to search for.
	 * @param attrName
	 *        the name of the attribute.
	 * @param attrValue
	 *        the value of the attribute.
	 * @return the node found or <code>null</code> if nothing is found.
	 */
	public static Node findFirstAttributedNamedChildNode(Node node, String nodeName,
			String attrName, String attrValue) {
		Node result = null;
		// A null node or name gives an empty list, and then null is returned. attrValue must not
		// be null.
		List<Node> nodes = getChildrenByName(node, nodeName);
		for (int nIdx = 0; nIdx < nodes.size(); nIdx++) {
			NamedNodeMap nodeAttrs = nodes.get(nIdx).getAttributes();
			Node attribute = nodeAttrs.getNamedItem(attrName);
			if (attribute != null) {
				if (attrValue.equals(attribute.getNodeValue())) {
					result = nodes.get(nIdx);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Finds double-attributed named child nodes.
	 * 
	 * @param node
	 *        the node where the search starts.
	 * @param nodeName
	 *        the name of the child node to search for.
	 * @param attr1Name
	 *        the name of the first attribute.
	 * @param attr1Value
	 *        the value of the first attribute.
	 * @param attr2Name
	 *        the name of the second attribute.
	 * @param attr2Value
	 *        the value of the second attribute.
	 * @return the nodes found or an empty list if nothing is found.
	 */
	public static List<Node> findDoubleAttributedNamedChildNodes(Node node, String nodeName,
			String attr1Name, String attr1Value, String attr2Name, String attr2Value) {
		List<Node> result = new ArrayList<Node>();
		// All four attribute arguments are used, so none may be null; every match is kept in
		// document order.
		List<Node> nodes = getChildrenByName(node, nodeName);
		for (Node currentNode : nodes) {
			NamedNodeMap nodeAttrs = currentNode.getAttributes();
			Node attribute1 = nodeAttrs.getNamedItem(attr1Name);
			if (attribute1 != null) {
				if (attr1Value.equals(attribute1.getNodeValue())) {
					Node attribute2 = nodeAttrs.getNamedItem(attr2Name);
					if (attribute2 != null) {
						if (attr2Value.equals(attribute2.getNodeValue())) {
							result.add(currentNode);
						}
					}
				}
			}
		}
		return result;
	}

	public static Node findFirstAttributedNamedChildNodeRecursive(Node node, String nodeName,
			String attrName, String attrValue) {
		Node result = null;
		// The node must be an element with children; otherwise nodes is null.
		NodeList nodes = findNamedChildNodesRecursive(node, nodeName);
		int nodeCount = nodes.getLength();
		for (int nIdx = 0; nIdx < nodeCount; nIdx++) {
			node = nodes.item(nIdx);
			// getElementsByTagName returns only elements, so the cast holds.
			Element elem = (Element) node;
			// DOM getAttribute returns "" for a missing attribute, so an empty attrValue also
			// matches elements that lack the attribute. The child-only variant above skips such
			// elements instead.
			if (attrValue.equals(elem.getAttribute(attrName))) {
				result = node;
				break;
			}
		}
		return result;
	}

	public static List<Node> findAttributedNamedChildNodesRecursive(Node node, String nodeName,
			String attrName, String attrValue) {
		List<Node> result = new ArrayList<Node>();
		NodeList nodes = findNamedChildNodesRecursive(node, nodeName);
		int nodeCount = nodes.getLength();
		for (int nIdx = 0; nIdx < nodeCount; nIdx++) {
			node = nodes.item(nIdx);
			Element elem = (Element) node;
			if (attrValue.equals(elem.getAttribute(attrName))) {
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * Returns the first immediate child element with the given name.
	 * 
	 * @param node
	 *        the node where the search starts.
	 * @param name
	 *        the name of the child node to search.
	 */
	public static Element getChildByName(Node node, String name) {
		Element result = null;
		NodeList children = node.getChildNodes();
		// Only element nodes count; text and comment children with the same name are ignored. The
		// first match wins, and null means none.
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if ((child.getNodeType() == Node.ELEMENT_NODE)
					&& (child.getNodeName().equals(name))) {
				result = (Element) child;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the text-node texts (type CData and Text) of the child with the
	 * given name.
	 * 
	 * @param node
	 *        the node.
	 * @param name
	 *        the name of the node to search.
	 */
	public static String getChildTextValueByName(Node node, String name) {
		return getNodeTextValue(getChildByName(node, name));
	}

	/**
	 * Returns the trimmed (means whitespaces at the beginning and the end are
	 * removed) text-node texts (type CData and Text) of the given node.
	 * 
	 * @param node
	 *        the node.
	 * @return the trimmed text-node texts of the given node, or
	 *         <code>null</code> if the node is <code>null</code>.
	 */
	public static String getTrimmedNodeTextValue(@Nullable Node node) {
		if (node == null) {
			return null;
		}
		else {
			// The node is non-null here, so getNodeTextValue does not return null.
			return getNodeTextValue(node).trim();
		}
	}

	/**
	 * Returns the text-node texts (type CData and Text) of the given node and
	 * of all its siblings with the same name, separated by line breaks.
	 * 
	 * @param node
	 *        the node.
	 * @return the text-node texts, or <code>null</code> if the node is
	 *         <code>null</code>.
	 */
	private static String getNodeTextValue(@Nullable Node node) {
		if (node == null) {
			return null;
		}
		// normalize merges adjacent text nodes under this node, so one run of text gets one line
		// break and not several. It changes the document in place, and sibling nodes are not
		// normalized.
		node.normalize();
		StringBuilder sb = new StringBuilder();
		Node child;
		NodeList children;
		// The node must have a parent. Text is gathered from every sibling with the same name,
		// including the node itself, in document order. Example: <p><a>x</a><b/><a>y</a></p> gives
		// "x\ny" for either a.
		NodeList siblings = node.getParentNode().getChildNodes();
		int j = 0;
		int i = 0;
		while (j < siblings.getLength()) {
			if (node.getNodeName().equals(siblings.item(j).getNodeName())) {
				children = siblings.item(j).getChildNodes();
				i = 0;
				while (i < children.getLength()) {
					child = children.item(i);
					if (child != null) {
						if (child.getNodeType() == Node.CDATA_SECTION_NODE ||
								child.getNodeType() == Node.TEXT_NODE) {
							sb.append(child.getNodeValue());
							sb.append('\n');
						}
					}
					i++;
				}
			}
			j++;
		}

		// Only the final separator is dropped; with no text the result is "".
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * Returns the text-node texts (type CData and Text) or an empty string (not
	 * <code>null</code>) of the given node.
	 * 
	 * @param node
	 *        the node.
	 * @return the text-node texts of the given node or an empty string.
	 */
	public static String getNullSafeNodeTextValue(Node node) {
		// getNodeTextValue returns null only for a null node, which is mapped to "".
		return Option.maybe(getNodeTextValue(node)).getOrElse("");
	}

	/**
	 * Returns the attribute for a given node and name or an empty string (not
	 * <code>null</code>), if no attribute was found.
	 * 
	 * @param node
	 *        the node which attribute is to be returned.
	 * @param attrName
	 *        the name of the attribute.
	 * @return the attribute value.
	 */
	public static String getNullSafeAttributeByName(Node node, String attrName) {
		return Option.maybe(XMLUtils.getAttributeByName(node, attrName)).getOrElse("");
	}

	/**
	 * Returns the first immediate child element with the given name. If the
	 * node is <code>null</code> or the name is <code>null</code>, then
	 * <code>null</code> is returned.
	 * 
	 * @param node
	 *        the node where the search starts.
	 * @param name
	 *        the name of the child node to search.
	 */
	public static Node getChildByNameNullable(@Nullable Node node,
	        @Nullable String name) {
		Node result = null;
		if (name != null && node != null) {
			result = XMLUtils.getChildByName(node, name);
		}
		return result;
	}

	public static List<Node> getChildrenByName(@Nullable Node node, @Nullable String name) {
		List<Node> result;
		if (name != null && node != null) {
			result = XMLUtils.getChildrenByName(node, name);
		}
		else {
			result = Collections.emptyList();
		}
		return result;
	}

	public static void writeDocument2File(Document doc, File file, String fileEncoding)
	        throws IOException {
		if (file == null) {
			return;
		}
		// An unknown charset name throws here, before the file is opened, so an existing file is
		// left untouched.
		Charset encoding = Charset.forName(fileEncoding);
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), encoding);
		try {
			// The same encoding name goes to the writer and to the serializer; keep them equal.
			XMLUtils.serializeDocumentToWriter(doc, writer, fileEncoding);
		}
		finally {
			// The writer is closed even if serialization fails, which can leave a partly written
			// file.
			writer.close();
		}
	}

	/**
	 * Searches for the first superior node with the given name, starting from
	 * one node upward.
	 * 
	 * @param node
	 *        the node where to search from.
	 * @param elementName
	 *        the name of the superior element to search for.
	 * @return the first node found or <code>null</code> otherwise.
	 */
	public static Node getFirstSuperiorNodeByName(Node node, String elementName) {
		Node result = null;
		if (node != null) {
			Node parentNode = node.getParentNode();
			// The search starts at the parent, so the node itself never matches. Reaching the top
			// without a match gives null.
			while (parentNode != null && !parentNode.getNodeName().equals(elementName)) {
				parentNode = parentNode.getParentNode();
			}
			result = parentNode;
		}
		return result;
	}

	/**
	 * Gets the contents of the children with the given name of the node and of
	 * all its superior nodes, until the 'lastElement' node is reached. The
	 * search starts at the given node and goes upwards. The 'lastElement' node
	 * itself is not included.
	 * 
	 * @param node
	 *        the start node.
	 * @param elementName
	 *        the name of the node whose content is to be returned.
	 * @param lastElement
	 *        the stop node.
	 * @param reverseList
	 *        if <code>true</code>, the list of nodes is returned in reverse
	 *        order.
	 * @return a list of child contents (type String).
	 */
	public static List<String> getSuperiorNodesContent(Node node, String elementName,
			String lastElement, boolean reverseList) {
		List<String> result = new ArrayList<>();
		if (node != null) {
			// The start node's value is always added, even if it has the name lastElement. A
			// missing child gives a null entry.
			String value = getChildTextValueByName(node, elementName);
			result.add(value);
			Node parentNode = node.getParentNode();
			// Stops below the first ancestor named lastElement. Example: for r/a/b/c starting at c
			// with lastElement "a", the list is [c, b], or [b, c] when reversed. Without such an
			// ancestor the walk runs up to the document node.
			while (parentNode != null && !parentNode.getNodeName().equals(lastElement)) {
				value = getChildTextValueByName(parentNode, elementName);
				result.add(value);
				parentNode = parentNode.getParentNode();
			}
			if (reverseList) {
				List<String> copyList = new ArrayList<>();
				for (int i = result.size() - 1; i >= 0; i--) {
					copyList.add(result.get(i));
				}
				result = copyList;
			}
		}
		return result;
	}

	/**
	 * Similar to {@link #getSuperiorNodesContent(Node, String, String, boolean)
	 * getSuperiorNodesContent}, but refers to the content of attributes instead
	 * of nodes.
	 * 
	 * @see #getSuperiorNodesContent(Node, String, String, boolean) getSuperiorNodesContent
	 * @param node
	 *        the start node.
	 * @param attrName
	 *        the name of the attribute to search.
	 * @param lastElement
	 *        the stop node.
	 * @param reverseList
	 *        if <code>true</code>, the list of nodes is returned in reverse
	 *        order.
	 * @return a list of attribute values (type String). Note, that for nodes
	 *         whithout the given attribute, an empty string is returned and
	 *         added to the list.
	 */
	public static List<String> getSuperiorNodesAttributes(Node node, String attrName,
			String lastElement, boolean reverseList) {
		List<String> result = new ArrayList<>();
		if (node != null) {
			// Unlike the content variant, a missing attribute yields "" rather than null.
			String value = getNullSafeAttributeByName(node, attrName);
			result.add(value);
			Node parentNode = node.getParentNode();
			while (parentNode != null && !parentNode.getNodeName().equals(lastElement)) {
				value = getNullSafeAttributeByName(parentNode, attrName);
				result.add(value);
				parentNode = parentNode.getParentNode();
			}
			if (reverseList) {
				List<String> copyList = new ArrayList<>();
				for (int i = result.size() - 1; i >= 0; i--) {
					copyList.add(result.get(i));
				}
				result = copyList;
			}
		}
		return result;
	}

	/**
	 * Creates a string from a List&lt;String&gt; strings.
	 * 
	 * @param list
	 *        the list of strings.
	 * @param separator
	 *        the separator put between the strings.
	 * @return the joined string, empty if the list is <code>null</code>.
	 */
	public static String listToSeparatedString(List<String> list, String separator) {
		StringBuilder result = new StringBuilder("");
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					result.append(separator);
				}
				// A null entry is appended as the text "null".
				result.append(list.get(i));
			}
		}
		return result.toString();
	}
	
	public static Map<String, Element> groupByAttribute(Element rootNode, String tagName, String attributeName) {
	    final NodeList elements = rootNode.getElementsByTagName(tagName);
        final int actualNumberOfElements = elements.getLength();
        // Although it is called grouping, each key holds one element. A later element with the
        // same value replaces an earlier one, and elements without the attribute share the key "".
        final Map<String,Element> elementsByAttribute = CollectionUtils.preSizedHashMap(actualNumberOfElements);
        for (int i = 0; i < actualNumberOfElements; i++) {
            Element e = (Element) elements.item(i);
            elementsByAttribute.put(e.getAttribute(attributeName), e);
        }
        return elementsByAttribute;
    }
	
	public static Node appendNewChildNode(Node parent, String name) {
		// The parent must not be a Document node, because its owner document is null.
		Node child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}
	
	public static Node importChildNode(Node parent, Node other) {
		// Deep import copies the whole subtree into this document; other stays in its own document
		// unchanged.
		Node child = parent.getOwnerDocument().importNode(other, true);
		parent.appendChild(child);
		return child;
	}

	/**
	 * Returns a string describing the node: name and the name-value-pairs of
	 * its non-empty attributes.
	 * 
	 * @param node
	 *        the node to describe.
	 * @return a string for trace etc.
	 */
	public static String asString(Node node) {
		// Only elements have attributes; for other node types attrs is null. HashMap output order
		// is not defined.
		NamedNodeMap attrs = node.getAttributes();
		Map<String,String> attributeMap = new HashMap<String,String>(); 
		for (int idx = 0; idx < attrs.getLength(); idx++) {
			Node n = attrs.item(idx);
			if (n.getTextContent() != null && !n.getTextContent().isEmpty()) {
				attributeMap.put(n.getNodeName(), n.getTextContent());
			}
		}
	    return node.getNodeName() + ": " + attributeMap; //$NON-NLS-1$
	}

}
