/*
 * Tests the inputs init accepts: an export report, the protocol.xml of an earlier run, and a
 * workspace zip whose output is a new zip. A run resumed from a protocol shows the earlier
 * verdicts in $Verdict and cannot be reset. A zip result holds the report, the protocols and the
 * attachments, and can start the next run. A reset of a run started from a report clears every
 * verdict and return code and starts at the first command.
 */
package de.belsavo.itep

import java.io.{File, FileOutputStream}
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipFile, ZipOutputStream}

import de.belsavo.itep.Fixture._
import de.belsavo.itep.ItepConstant._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** The three inputs a run starts from, and the restart. */
class WorkspaceTest {

  @Test def resumesFromAMainProtocolWrittenEarlier(): Unit = {
    val first = newDir("first")
    val itep = started(first)
    next(itep)
    // Login fails and the run stops at once, so the protocol holds FAIL for Login and leaves
    // PlaceOrder unrun.
    itep.itepSendReturnCode(-1)
    itep.itepShutdown()

    val second = newDir("second")
    assertEquals(ITEP_OK.number, itep.itepInit(new File(first, "protocol.xml").getPath, second.getPath))
    // A run resumed from a protocol cannot be reset, whereas a run from a report can.
    assertEquals(ITEP_E_NOTSUPPORTED.number, itep.itepReset())
    assertEquals("Login", next(itep))
    assertEquals("FAIL", variable(itep, "$Verdict"))
    // Login already carries a result from the first run, so the new code is answered with the
    // warning ITEP_W_HAVERET; the walk still goes on.
    assertEquals(ITEP_W_HAVERET.number, itep.itepSendReturnCode(0))
    assertEquals("PlaceOrder", next(itep))
    assertEquals("SKIPPED", variable(itep, "$Verdict"))
    itep.itepSendReturnCode(0)
    // the filtered test case is passed over again
    assertEquals(allCommands.drop(2), walk(itep))
    itep.itepShutdown()
    // The new PASS results replace the FAIL that combination 1 had in the first run.
    assertEquals(Seq.fill(4)("PASS"), all(new File(second, "protocol_testCase_1.xml"), "//parametercombination[@id='1']//interaction/@exec-verdict"))
    // The comparison is made in lower case, so any capitalisation of true passes.
    assertEquals("true", query(new File(second, "protocol.xml"), "//test-case[@id='1']/@protocol-extended").toLowerCase)
  }

  @Test def runsFromAWorkspaceZipAndItsResultStartsTheNextRun(): Unit = {
    val dir = newDir("zip")
    dir.mkdirs()
    val workspace = new File(dir, "workspace.zip")
    val zip = new ZipOutputStream(new FileOutputStream(workspace))
    zip.putNextEntry(new ZipEntry("report.xml"))
    // The workspace zip holds only the report, under the entry name report.xml.
    Files.copy(report.toPath, zip)
    zip.close()
    val evidence = new File(dir, "evidence.txt")
    Files.write(evidence.toPath, "x".getBytes)

    val itep = new ItepJNA("5.0")
    // With a zip as input, an existing directory as output is refused with ITEP_E_UNEXPECTED. The
    // next init passes a .zip path whose out/ directory does not exist yet.
    assertEquals(ITEP_E_UNEXPECTED.number, itep.itepInit(workspace.getPath, dir.getPath))
    val result = new File(dir, "out/result.zip")
    assertEquals(ITEP_OK.number, itep.itepInit(workspace.getPath, result.getPath))
    next(itep)
    // The file is attached while Login is the current step.
    assertEquals(ITEP_OK.number, itep.itepAddAttachment(evidence.getPath))
    itep.itepSendReturnCode(0)
    assertEquals(allCommands.tail, walk(itep))
    assertEquals(ITEP_OK.number, itep.itepShutdown())
    val entries = new ZipFile(result).entries.asScala.map(_.getName).toSet
    // subsetOf allows extra entries, and the listed entries serve as the failure message.
    assertTrue(entries.toString, Set("report.xml", "protocols/protocol.xml", "protocols/protocol_testCase_1.xml",
      "protocols/protocol_testCase_2.xml", "attachments/evidence.txt").subsetOf(entries))

    val again = new File(dir, "again.zip")
    val nextRun = new ItepJNA("5.0")
    assertEquals(ITEP_OK.number, nextRun.itepInit(result.getPath, again.getPath))
    assertEquals("Login", next(nextRun))
    assertEquals("PASS", variable(nextRun, "$Verdict"))
    // Element 2 of the "exec" reference list is a comma-separated list of paths. The attachment
    // now lives in the new run's workspace directory.
    assertEquals(Seq(new File(nextRun.getWorkSpaceDir, "attachments/evidence.txt").getPath), nextRun.itepGetReferenceList("exec")(2).toString.split(',').toSeq)
    nextRun.itepShutdown()
    assertTrue(again.isFile)
  }

  @Test def resetStartsTheRunAgainFromTheReport(): Unit = {
    val protocols = newDir("reset")
    val itep = started(protocols)
    next(itep)
    itep.itepSendReturnCode(-1)
    // After the failing Login the next command is Logout, so PlaceOrder is passed over.
    assertEquals("Logout", next(itep))
    itep.itepSendReturnCode(0)
    assertEquals(ITEP_OK.number, itep.itepReset())

    def walkFromUndefined(): Seq[String] = Iterator.continually(itep.itepGetNextCommand()).takeWhile(code(_) == 0).map { command =>
      // Every step must show UNDEFINED, which proves the reset dropped the verdicts recorded
      // before it.
      assertEquals("UNDEFINED", variable(itep, "$Verdict"))
      itep.itepSendReturnCode(0)
      command(1).toString
    }.toList
    assertEquals(allCommands, walkFromUndefined())
    // a reset at the end of the test starts it again too
    assertEquals(ITEP_OK.number, itep.itepReset())
    // the old run's failing return code and its fail behaviour do not reach the new run
    itep.itepSetVariable("$FailBehavior", "Stop")
    assertEquals("Login", next(itep))
    itep.itepSendReturnCode(-1)
    assertEquals(ITEP_OK.number, itep.itepReset())
    assertEquals(allCommands, walkFromUndefined())
    assertEquals(ITEP_OK.number, itep.itepShutdown())
    // Only PASS remains for the executed combinations, so no FAIL from before the resets reaches
    // the protocol.
    assertEquals(Seq.fill(8)("PASS"), all(new File(protocols, "protocol_testCase_1.xml"), "//parametercombination[@id!='3']//interaction/@exec-verdict"))
    assertEquals("PASS", query(new File(protocols, "protocol.xml"), "//test-case[@id='2']/@exec-verdict"))
  }
}
