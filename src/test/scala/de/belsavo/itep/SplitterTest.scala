/*
 * Checks the splitters that cut an export report into one report per set and an import protocol
 * into one protocol per set. Each splitter writes into a subdirectory of its destination named by
 * the set's id. Inputs are small XML files written into new directories, and the results are read
 * back with XPath.
 */
package de.belsavo.itep

import java.io.File
import java.nio.file.Files

import de.belsavo.itep.Fixture._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class SplitterTest {

  private def file(xml: String): File = {
    val dir = newDir("xml")
    dir.mkdirs()
    Files.write(new File(dir, "input.xml").toPath, xml.getBytes("UTF-8")).toFile
  }

  /** How many descriptors of this JVM are open on the file. */
  private def openOn(input: File): Int =
    // Each entry under /proc/self/fd is a symbolic link to what that descriptor has open. Entries
    // whose link cannot be read are skipped.
    new File("/proc/self/fd").listFiles.count(fd => scala.util.Try(Files.readSymbolicLink(fd.toPath)).toOption.contains(input.getCanonicalFile.toPath))

  @Test def fullReportSplitterWritesOneReportPerSet(): Unit = {
    val destination = newDir("split")
    val (scope, sets) = FullReportSplitter(report, destination, "UTF-8", false).parseAndReturnReportScopeAndTestCases
    // The header's project, version and cycle become the scope. Each set yields its id, uid,
    // numbering, path and name.
    assertEquals(Some(ReportScope("Shop", "1.0", "Cycle 1")), scope)
    assertEquals(Seq(TestCaseSetSummary("1", "tcs-1", "1", "/Shop/Order", "Order"), TestCaseSetSummary("2", "tcs-2", "2", "/Shop/Search", "Search")),
      sets.asScala.toSeq)
    val first = new File(destination, "1/report.xml")
    assertEquals(Seq("Login", "PlaceOrder", "CheckOrder", "Logout"), all(first, "/itb-export-report/test-case[@id='1']//metawordCall/@name"))
    assertEquals("Places an order and checks it.", query(first, "//specification/description"))
    assertEquals("1", query(new File(destination, "2/report.xml"), "count(//test-case)"))
  }

  @Test def fullReportSplitterNeedsTheWholeHeaderAndIdsInsideTheDestination(): Unit = {
    val noCycle = file("""<itb-export-report setting="1" expansion="1"><header><project name="P"/><version name="V"/></header>
      <test-case id="7" uid="u"><numbering>1</numbering><name>N</name><path>/A/N</path></test-case></itb-export-report>""")
    // A header without a cycle gives no scope, but the set is still listed.
    val (scope, sets) = FullReportSplitter(noCycle, newDir("nocycle"), "UTF-8", false).parseAndReturnReportScopeAndTestCases
    assertEquals((None, Seq("7")), (scope, sets.asScala.map(_.id).toSeq))

    // An id such as "../x" would point outside the destination, so the splitter throws an
    // IllegalArgumentException that names the id.
    val outside = file("""<itb-export-report><test-case id="../x" uid="u"><numbering>1</numbering><name>N</name><path>/A/N</path></test-case></itb-export-report>""")
    try {
      FullReportSplitter(outside, newDir("outside"), "UTF-8", false).parseAndReturnReportScopeAndTestCases
      fail("an id outside the destination was accepted")
    } catch {
      case e: IllegalArgumentException => assertEquals("Invalid test-case id: ../x", e.getMessage)
    }
  }

  @Test def mainProtocolSplitterWritesOneProtocolPerSet(): Unit = {
    val protocol = file("""<itb-import-report source="report.xml"><test-case id="1" uid="a"><comment>ok &amp; <![CDATA[<done>]]></comment><!-- note --></test-case>
      <test-case id="../x" uid="b"/><test-case uid="c"/><test-case id="2" uid="d"/></itb-import-report>""")
    val destination = newDir("protocols")
    assertEquals(Seq("1", "2"), MainProtocolSplitter(protocol, destination, "UTF-8", false).parseAndReturnTestCaseIds.asScala.toSeq)
    val first = new File(destination, "1/protocol.xml")
    assertEquals("a", query(first, "/itb-import-report/test-case/@uid"))
    assertEquals("ok & <done>", query(first, "//comment"))
    assertEquals("d", query(new File(destination, "2/protocol.xml"), "//test-case/@uid"))
    assertFalse(new File(destination, "../x").exists)
  }

  @Test def splittersCloseTheirInputWhenTheyFail(): Unit = {
    val outside = file("""<itb-export-report><test-case id="../x" uid="u"><numbering>1</numbering><name>N</name><path>/A/N</path></test-case><test-case/></itb-export-report>""")
    val broken = file("""<itb-import-report source="report.xml"><test-case id="1" uid="a"></test><test-case id="2" uid="b"/></itb-import-report>""")
    // One input fails on its invalid id and the other on a mismatched end tag. Try swallows both
    // errors, so the descriptor count still runs afterwards.
    for (split <- Seq(() => FullReportSplitter(outside, newDir("split"), "UTF-8", false).parseAndReturnReportScopeAndTestCases,
                      () => MainProtocolSplitter(broken, newDir("protocols"), "UTF-8", false).parseAndReturnTestCaseIds))
      scala.util.Try(split())
    // After a failed split, no descriptor may remain open on either input.
    assertEquals((0, 0), (openOn(outside), openOn(broken)))
  }
}
