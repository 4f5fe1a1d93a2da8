/*
 * Holds the DOM root element of a loaded XML protocol, together with the file and encoding it is
 * written back to. isActive reports whether a root is loaded, and writeToFile serializes the
 * document that owns the root to protocolFile. The create and import helpers build nodes inside
 * that same document, so the results can be appended under the root. Every method except reset,
 * isActive and writeToFile dereferences rootElement, so those methods need a loaded protocol.
 */
package de.belsavo.itep;

import de.belsavo.itep.core.XMLHelpers;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract public class AbstractProtocol {

    private static final Logger LOGGER = Logger.getLogger(MainProtocol.class.getName());

    /**
     * Evaluated once, when the class loads; when true, writeToFile logs the absolute path it wrote
     * to.
     */
    protected static Boolean isVerbose = ItepStringConstants.LOG_PROTOCOL.equals("verbose");

    protected Element rootElement;

    protected File protocolFile;

    protected String fileEncoding;

    public AbstractProtocol() {
        this.rootElement = null;
        this.protocolFile = null;
        this.fileEncoding = null;
    }

    /**
     * Puts the object back into the constructor's inactive state, so a later writeToFile returns
     * false and writes nothing.
     */
    public void reset() {
        this.rootElement = null;
        this.protocolFile = null;
        this.fileEncoding = null;
    }

    public boolean isActive() {
        return this.rootElement != null;
    }

    public Element createReferenceNode(String nodeType, String nodeContent) {
        Element node = this.rootElement.getOwnerDocument().createElement("reference");
        node.setTextContent(nodeContent);
        node.setAttribute("type", nodeType);
        return node;
    }

    /**
     * Returns false when no root is loaded and true after writing; write failures propagate as
     * IOException.
     */
    public boolean writeToFile() throws IOException {
        if (this.rootElement == null) {
            return false;
        }

        XMLHelpers.writeDocument2File(this.rootElement.getOwnerDocument(), this.protocolFile, this.fileEncoding);
        if (isVerbose) {
            LOGGER.info(String.format("Written data to file '%s'", this.protocolFile.getAbsolutePath()));
        }
        return true;
    }

    public NodeList getParameterCombinationNodes() {
        return this.rootElement.getElementsByTagName("parametercombination");
    }

    public Element createElement(String name) {
        return this.rootElement.getOwnerDocument().createElement(name);
    }

    public Node importNode(Node importedNode) {
        // A deep import copies the whole subtree into this document, so the result can be inserted
        // under rootElement.
        return this.rootElement.getOwnerDocument().importNode(importedNode, true);
    }
}
