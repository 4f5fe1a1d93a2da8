/*
 * Checks how protocol files are encoded and what the debug log records, using the ItepJNA
 * interface on the sample report. Each test builds a fresh instance and sets the encoding or the
 * log file before itepInit. It then walks the report with the Fixture helpers and calls
 * itepShutdown, which must come before the protocol files are read back, because the assertions
 * need the written protocols.
 */
package de.belsavo.itep

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import de.belsavo.itep.Fixture._
import de.belsavo.itep.ItepConstant._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class EncodingAndDebugLogTest {

  @Test def fileEncodingIsTheEncodingOfTheProtocols(): Unit = {
    val itep = new ItepJNA("5.0")
    assertEquals(Seq("0", "UTF-16"), itep.itepGetEncoding("file").toSeq)
    // A new instance reports UTF-16 for files. An unknown charset is refused, and so is the
    // "console" target. "both" and "file" are accepted, so the later "file" call sets the protocol
    // encoding to UTF-8, while the string encoding stays UTF-16.
    assertEquals(ITEP_E_UNEXPECTED.number, itep.itepSetEncoding("file", "ebcdic"))
    assertEquals(ITEP_E_UNEXPECTED.number, itep.itepSetEncoding("console", "utf-8"))
    assertEquals(ITEP_OK.number, itep.itepSetEncoding("both", "iso-8859-15"))
    assertEquals(ITEP_OK.number, itep.itepSetEncoding("file", "utf-8"))
    assertEquals(Seq("UTF-8", "UTF-16"), Seq("file", "string").map(itep.itepGetEncoding(_)(1)))

    val protocols = newDir("utf8")
    assertEquals(ITEP_OK.number, itep.itepInit(report.getPath, protocols.getPath))
    walk(itep)
    itep.itepShutdown()
    for (name <- Seq("protocol.xml", "protocol_testCase_1.xml")) {
      val text = new String(Files.readAllBytes(new File(protocols, name).toPath), StandardCharsets.UTF_8)
      // Upper-casing makes the check independent of the case used for version and encoding in the
      // XML declaration.
      assertTrue(text.toUpperCase.startsWith("<?XML VERSION=\"1.0\" ENCODING=\"UTF-8\"?>"))
    }
  }

  @Test def charactersOutsideASingleByteEncodingAreKept(): Unit = {
    val dir = newDir("latin9")
    dir.mkdirs()
    val input = new File(dir, "report.xml")
    // Replaces "alice" and "smoke" in the sample report with a string holding ö, which Latin-9
    // has, and Ω, which it lacks. The test expects both characters back unchanged, in the command
    // parameters and in the written protocols.
    Files.write(input.toPath, new String(Files.readAllBytes(report.toPath), StandardCharsets.UTF_8)
      .replace("alice", "K\u00f6ln \u03a9").replace("smoke", "K\u00f6ln \u03a9").getBytes(StandardCharsets.UTF_8))
    val itep = new ItepJNA("5.0")
    assertEquals(ITEP_OK.number, itep.itepSetEncoding("file", "ISO-8859-15"))
    val protocols = new File(dir, "protocols")
    assertEquals(ITEP_OK.number, itep.itepInit(input.getPath, protocols.getPath))
    // Index 3 of a command holds its parameter values joined by '|'. Login has a single value
    // here, so that value is exactly the replaced user name.
    assertEquals("K\u00f6ln \u03a9", itep.itepGetNextCommand()(3))
    itep.itepSendReturnCode(0)
    walk(itep)
    itep.itepShutdown()
    for (name <- Seq("protocol.xml", "protocol_testCase_1.xml")) {
      val protocol = new File(protocols, name)
      assertTrue(new String(Files.readAllBytes(protocol.toPath), "ISO-8859-15").startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>"))
      assertEquals("K\u00f6ln \u03a9", query(protocol, "//parametercombination[@id='1']/parameter[@name='user']/@value"))
    }
    assertEquals("K\u00f6ln \u03a9", query(new File(protocols, "protocol.xml"), "//test-case[@id='1']/spec-keywords/keyword"))
  }

  @Test def debugLogGetsOneLinePerCall(): Unit = {
    val itep = new ItepJNA("5.0")
    // The log path is a fresh temporary name plus ".csv", so it does not exist yet. The path below
    // it therefore has no existing parent directory and gives ITEP_E_FILE.
    val log = new File(newDir("log").getPath + ".csv")
    assertEquals(ITEP_E_NOLOGFILE.number, itep.itepDebugLog(""))
    assertEquals(ITEP_E_FILE.number, itep.itepDebugLog(new File(log, "missing/debug.csv").getPath))
    assertEquals(ITEP_OK.number, itep.itepDebugLog(log.getPath))
    itep.itepInit(report.getPath, newDir("logged").getPath)
    next(itep)
    itep.itepSendReturnCode(0)
    itep.itepShutdown()
    val lines = Files.readAllLines(log.toPath).asScala
    // Each API call adds one ';'-separated line, in call order, whose field at index 6 names the
    // call. The line written by shutdown carries "0" at index 5.
    assertEquals(Seq("init", "getNextCommand", "sendReturnCode", "shutdown"), lines.map(_.split(';')(6)))
    assertEquals("0", lines.last.split(';')(5))
  }
}
