/*
 * Loads a test case set protocol from an XML file and keeps its root element. From that element it
 * finds interaction elements and a parametercombination element by uid. init must succeed before
 * the queries, because they read rootElement.
 */
package de.belsavo.itep;

import de.belsavo.itep.core.XMLHelpers;
import de.belsavo.util.XMLUtils;
import de.belsavo.util.functional.Option;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TestCaseSetProtocol extends AbstractProtocol {

  public boolean init( File protocolFile, String encoding ) {

    // The root element, file and encoding are stored only when the file yields a root element;
    // otherwise the inherited reset is called and false is returned.
    Option<Element> optionalElement = XMLUtils.getXmlSourceRootElement( protocolFile );

    if( optionalElement.isSome() ) {

      rootElement = optionalElement.some();
      this.protocolFile = protocolFile;
      this.fileEncoding = encoding;

    }
    else {

      reset();

    }

    return optionalElement.isSome();

  }
  
  /**
   * Per DOM, this matches interaction elements at any depth below the root, in document order.
   */
  NodeList getInteractionNodes() {
      return rootElement.getElementsByTagName("interaction");
  
  }
     
  Node findFirstParameterCombinationWithUID( final String tcUID ) {
      return XMLHelpers.findFirstAttributedNamedChildNodeRecursive(rootElement, "parametercombination", "uid", tcUID);
  }
  
}
