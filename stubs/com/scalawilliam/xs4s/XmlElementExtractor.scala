// Stand-in for the library com.scalawilliam.xs4s, which no registry serves: only what the
// splitters of this project call.
package com.scalawilliam.xs4s

import javax.xml.stream.events.XMLEvent

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.xml._

/**
 * Picks whole elements out of a stream of StAX events. The partial function gets the path of
 * element names from the root down to each start element; where it is defined, that element is
 * built as an Elem and handed to the function it returns. Elements inside a captured one are not
 * matched again.
 */
class XmlElementExtractor[T](pf: PartialFunction[List[String], Elem => T]) {

  private class Frame(val label: String, val attributes: MetaData) {
    val children = new ListBuffer[Node]
    def toElem: Elem = Elem(null, label, attributes, TopScope, true, children: _*)
  }

  /** A new scan for one pass over the events of a document: each event gives the T of the element it completes, if any. */
  def Scan: XMLEvent => Option[T] = {
    var path = List.empty[String]
    var capture: Option[Elem => T] = None
    var open = List.empty[Frame]

    event => {
      if (event.isStartElement) {
        val start = event.asStartElement
        path = start.getName.getLocalPart :: path
        if (capture.isEmpty && pf.isDefinedAt(path.reverse)) capture = Some(pf(path.reverse))
        if (capture.isDefined) {
          val attributes = start.getAttributes.asScala.toList.reverse.foldLeft(Null: MetaData) { (next, a) =>
            val attribute = a.asInstanceOf[javax.xml.stream.events.Attribute]
            new UnprefixedAttribute(attribute.getName.getLocalPart, attribute.getValue, next)
          }
          open = new Frame(start.getName.getLocalPart, attributes) :: open
        }
        None
      } else if (event.isEndElement) {
        path = path.drop(1)
        open match {
          case frame :: Nil =>
            val f = capture.get
            open = Nil
            capture = None
            Some(f(frame.toElem))
          case frame :: parent :: _ =>
            parent.children += frame.toElem
            open = open.tail
            None
          case Nil => None
        }
      } else {
        open.headOption.foreach { frame =>
          if (event.isCharacters) {
            val characters = event.asCharacters
            frame.children += (if (characters.isCData) PCData(characters.getData) else Text(characters.getData))
          } else if (event.getEventType == javax.xml.stream.XMLStreamConstants.COMMENT) {
            frame.children += Comment(event.asInstanceOf[javax.xml.stream.events.Comment].getText)
          }
        }
        None
      }
    }
  }
}
