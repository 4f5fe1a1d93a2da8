// Stand-in for the library com.scalawilliam.xs4s, which no registry serves: only what the
// splitters of this project call.
package com.scalawilliam.xs4s

import javax.xml.stream.XMLEventReader
import javax.xml.stream.events.XMLEvent

object Implicits {

  implicit class EventReaderIterator(val reader: XMLEventReader) extends AnyVal {
    def toIterator: Iterator[XMLEvent] = new Iterator[XMLEvent] {
      def hasNext: Boolean = reader.hasNext
      def next(): XMLEvent = reader.nextEvent()
    }
  }

  implicit class EventIteratorScan(val events: Iterator[XMLEvent]) extends AnyVal {
    /** The results of the scan, in document order. */
    def scanCollect[T](scan: XMLEvent => Option[T]): Iterator[T] = events.flatMap(event => scan(event))
  }
}
