/*
 * Splits an XML import report into one protocol.xml per test case, and returns the test case ids
 * it wrote. `parse` reads the source file through a filtered StAX reader. For each test-case
 * element directly under itb-import-report, the extractor saves that element, wrapped in a new
 * itb-import-report root, to destinationDir/<id>/protocol.xml. It does this once for each id that
 * resolves inside destinationDir.
 */
package de.belsavo.itep

import java.io.{File,FileInputStream,InputStream}
import java.util.logging.Logger
import javax.xml.stream.{XMLEventReader, XMLInputFactory}
import com.scalawilliam.xs4s.Implicits._
import com.scalawilliam.xs4s.XmlElementExtractor
import de.belsavo.itep.xml.Implicits._
import de.belsavo.itep.xml.LargeTextSkippingFilter
import scala.collection.JavaConverters._
import scala.xml.Elem

case class MainProtocolSplitter(
  sourceXml:File,
  destinationDir:File,
  encoding:String,
  isVerboseLogProtocol:Boolean
) {

  private implicit val LOGGER: Logger = Logger.getLogger(classOf[MainProtocolSplitter].getName)

  private val factory = {
    val f = XMLInputFactory.newInstance()
    // never resolve external entities from the protocol file
    f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, java.lang.Boolean.FALSE)
    f
  }
  private val ef = new LargeTextSkippingFilter
  private def openStream(input: InputStream):XMLEventReader = factory.createFilteredReader(factory.createXMLEventReader(input), ef)

  // writes every test case of the report into <destinationDir>/<id>/protocol.xml
  private val extractor: XmlElementExtractor[scala.collection.immutable.Seq[String]] =
    new XmlElementExtractor[scala.collection.immutable.Seq[String]]({
      // Matches only on the element path, so a test-case element at any other depth is ignored.
      case "itb-import-report" :: "test-case" :: Nil => { el:Elem =>
        // An id such as "../x" resolves outside destinationDir, so it is logged and dropped:
        // nothing is written for it and it is not returned.
        val tcs = testCaseSet(el).filter { id:String =>
          val inside = isInsideDestination(new File(destinationDir.getPath, id))
          if (!inside) LOGGER.warning("Skipping test case id outside of destination directory: " + id)
          inside
        }
        tcs.foreach { id:String =>
          val parentFile = new File(destinationDir.getPath, id)
          parentFile.mkdirs
          val targetFile = new File(parentFile, "protocol.xml")
          el.wrapAndSave(targetFile, "itb-import-report", Map.empty, encoding, isVerboseLogProtocol)
        }
        tcs
      }
    })

  private def isInsideDestination(dir: File): Boolean = {
    // `Path.startsWith` compares whole name elements, so a sibling such as "dest2" never counts as
    // inside "dest".
    val base = new File(destinationDir.getPath, ".").getCanonicalFile.toPath
    dir.getCanonicalFile.toPath.startsWith(base)
  }

  /**
   * An element without an id attribute yields an empty sequence, so nothing is written for it.
   */
  protected def testCaseSet(el: scala.xml.Elem) : scala.collection.immutable.Seq[String] =
    (el \ "@id").map(_.text)

  private def parse: Stream[AnyRef] = {
    // The reader does not close the file it reads, and a parse that fails stops short of its end.
    val input = new FileInputStream(sourceXml)
    // Closes the file when the reader cannot be created.
    val stream = try openStream(input) catch { case e: Throwable => input.close(); throw e }
    try {
      // `toList` runs the whole scan now, before the finally block closes the reader and the file.
      val data = stream.toIterator.scanCollect(extractor.Scan).toList.flatten
      data.to[Stream]
    } finally {
      stream.close
      input.close()
    }
  }

  def parseAndReturnTestCaseIds:java.util.Collection[String] = {
    parse.flatMap {
      case x: String => Some(x)
      case _ => Option.empty[String]
    }.asJava
  }
}
