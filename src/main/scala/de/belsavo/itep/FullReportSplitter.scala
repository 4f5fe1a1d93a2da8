/*
 * Splits an XML test report into one file per test case and collects the report's scope on the
 * way. parse reads the source through a filtered StAX reader and feeds its events to the
 * extractor, which matches each element's path: header elements become ReportScope values, and
 * test-case elements are written to destinationDir/<id>/report.xml and return their summaries. The
 * public method separates these two kinds of result. Files are written during parse, so every call
 * rewrites them.
 */
package de.belsavo.itep

import java.io.{File, FileInputStream, InputStream}
import java.util.logging.Logger

import javax.xml.stream.{XMLEventReader, XMLInputFactory}
import com.scalawilliam.xs4s.XmlElementExtractor
import com.scalawilliam.xs4s.Implicits._
import de.belsavo.itep.xml.LargeTextSkippingFilter
import de.belsavo.itep.xml.Implicits._
import java.util

import scala.collection.JavaConverters._
import scala.xml.Elem

case class FullReportSplitter(sourceXml: File, destinationDir: File, encoding: String, isVerboseLogProtocol: Boolean) {

  implicit private val LOGGER = Logger.getLogger(classOf[FullReportSplitter].getName)

  private val factory = {
    val f = XMLInputFactory.newInstance()
    // do not resolve external entities of the report
    f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, java.lang.Boolean.FALSE)
    f
  }
  private val ef = new LargeTextSkippingFilter
  private def openStream(input: InputStream): XMLEventReader = {
    factory.createFilteredReader(
      factory.createXMLEventReader(input),
      ef
    )
  }

  private val extractor = new XmlElementExtractor(xmlElemStack => xmlElemStack match {
    // Yields a ReportScope only when project, version and cycle all carry a name attribute; if any
    // one is missing, nothing is yielded.
    case "itb-export-report"::"header"::_ => el:Elem => { // header element of report => return ReportScope
      for {
        project <- el \ "project" \ "@name"
        tov <- el \ "version" \ "@name"
        cycle <- el \ "cycle" \ "@name"
      } yield ReportScope(project.text, tov.text, cycle.text)
    }
    // Only the root name and the last path element are checked, so a test-case at any depth is
    // matched.
    case "itb-export-report"::restPath if restPath.lastOption.contains("test-case") => { el:Elem =>
      // test-case element => write a separate files with root element itb-export-report and no namespace, filled with this test-case
      val tcs = testCaseSet(el)
      tcs.foreach { entry =>
        val parentFile = new File(destinationDir.getPath, entry.id)
        // The canonical path check rejects ids such as "../x" that would resolve outside
        // destinationDir, and it runs before mkdirs creates anything.
        if (!isWithin(new File(destinationDir.getPath, ""), parentFile)) {
          throw new IllegalArgumentException("Invalid test-case id: " + entry.id)
        }
        parentFile.mkdirs()
        val targetFile = new File(parentFile, "report.xml")
        el.wrapAndSave(targetFile, "itb-export-report", Map.empty, encoding, isVerboseLogProtocol)
      }
      tcs
    }
  })
  private def isWithin(base: File, candidate: File): Boolean = {
    candidate.getCanonicalFile.toPath.startsWith(base.getCanonicalFile.toPath)
  }
  /**
   * If id, uid, numbering, name or path is missing, the result is empty and no file is written.
   * Note that path is passed before name.
   */
  private def testCaseSet(el: Elem): scala.collection.immutable.Seq[TestCaseSetSummary] = {
    for {
      id <- el \ "@id"
      uid <- el \ "@uid"
      numbering <- el \ "numbering"
      name <- el \ "name"
      path <- el  \ "path"
    } yield TestCaseSetSummary(id.text, uid.text, numbering.text, path.text, name.text)
  }
  private def parse: Stream[AnyRef] = {
    // The reader does not close the file it reads, and a parse that fails stops short of its end.
    val input = new FileInputStream(sourceXml)
    // If creating the reader fails, the file must still be closed.
    val stream = try openStream(input) catch { case e: Throwable => input.close(); throw e }
    try {
      // toList reads the whole document before finally closes the reader; a lazy Stream would read
      // from a closed reader.
      val data = stream.toIterator.scanCollect(extractor.Scan).toList.flatten
      data.to[scala.collection.immutable.Stream]
    } finally {
      stream.close()
      input.close()
    }
  }

  def parseAndReturnReportScopeAndTestCases: (Option[ReportScope], util.Collection[TestCaseSetSummary]) = {
    val s = parse
    val scope = s.flatMap {
      case elem:ReportScope => Some(elem)
      case _ => None
    }.headOption
    // asJava wraps the Stream as a Java collection view.
    val testCaseSets: util.Collection[TestCaseSetSummary] = s.flatMap {
      case elem:TestCaseSetSummary => Some(elem)
      case _ => None
    }.asJava
    (scope, testCaseSets)
  }

}
