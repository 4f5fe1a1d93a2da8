/*
 * Converts Scala XML trees into W3C DOM nodes and writes them to files. RichNode picks the
 * conversion by node kind: elements go to RichElem.asJava, which copies attributes as text and
 * recurses into the children through RichNode. toJdkDocument makes the converted element the root
 * of a new document. wrapAndSave instead nests it under a fresh root element with the given
 * attributes and passes the document to core.XMLHelpers.writeDocument2File.
 */
package de.belsavo.itep

import java.io.File
import scala.language.implicitConversions
import java.util.logging.Logger
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.{ Node => JNode, Element => JElement, Document => JDocument }
import scala.xml._                         

package object xml {

  object Implicits {
    final implicit class RichNode(val n:Node) extends AnyVal {
      def asJava( doc:JDocument):JNode = 
        n match {
          case Elem(_, _, _, _, _*) => (n.asInstanceOf[Elem]:RichElem).asJava(doc);
  
          case Text( t) => doc.createTextNode(t);
          case c:Comment => doc.createComment(c.commentText);
          // Atoms other than Text become text nodes holding the string form of their data.
          case a:Atom[_] => doc.createTextNode(a.data.toString);
          
          // Nodes of other kinds, such as processing instructions, make the conversion fail.
          case x => throw new Exception("Unsupported XML structure " + x.getClass.getName);
        }
    }

    implicit class RichElem(val e:Elem) {
      def asJava( doc:JDocument):JElement = {
        val jelem = doc.createElement(e.label);
        e.attributes.foreach{ a => jelem.setAttribute( a.key, a.value.text) };
        e.child.foreach{ c => jelem.appendChild( (c:RichNode).asJava(doc)) };
        jelem;
      }
  
      def toJdkDocument : JDocument = {
        val doc = DocumentBuilderFactory.newInstance.newDocumentBuilder.newDocument;
        doc.appendChild( this.asJava(doc));
        doc;
      }
      
      def wrapAndSave( file:File, rootTag:String, attributes:Map[String,String], encoding:String, isVerboseLogProtocol:Boolean)(implicit LOGGER:Logger): Unit = {
        if(isVerboseLogProtocol) 
          LOGGER.info("Saving xml file of type '"+rootTag+"' to "+file+" ...");
        
        val doc= DocumentBuilderFactory.newInstance.newDocumentBuilder.newDocument;
          val dom= e.asJava(doc);
          
        val root= doc.createElement( rootTag);
        attributes.foreach{case (attr, value) => root.setAttribute( attr, value)};
  
        // This is a deep copy within the same document, and only the copy is attached under root.
        val testCaseSetNode: JNode= doc.importNode( dom, true);
        root.appendChild( testCaseSetNode);
  
        doc.appendChild( root);

        core.XMLHelpers.writeDocument2File( doc, file, encoding);
      }
    }
  }
}
