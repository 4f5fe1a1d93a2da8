/*
 * Checks how $FailBehavior, the minor fail behaviour and $RunBehavior decide where the walk
 * through the sample report continues after a failing or positive return code. Each test starts
 * its own instance and answers commands with chosen codes. It then inspects the next command,
 * variables or the written protocols. In the sample, the first set runs Login, PlaceOrder,
 * CheckOrder and Logout for two test cases, and a second set runs Search.
 */
package de.belsavo.itep

import java.io.File

import de.belsavo.itep.Fixture._
import org.junit.Assert._
import org.junit.Test

class FailBehaviorTest {

  /** The command after the first Login fails under the given fail behaviour. */
  private def afterFailedLogin(failBehavior: String): String = {
    // Each call uses a new instance and shuts it down, so one fail behaviour cannot affect the
    // next.
    val itep = started()
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepSetVariable("$FailBehavior", failBehavior))
    next(itep)
    itep.itepSendReturnCode(-1)
    val command = itep.itepGetNextCommand()
    itep.itepShutdown()
    // A non-OK code is turned into text, so that one string comparison covers both a command name
    // and an end code.
    if (code(command) == ItepConstant.ITEP_OK.number) command(1).toString else s"code ${code(command)}"
  }

  @Test def failBehaviorDecidesWhereTheWalkGoesOn(): Unit = {
    // Traced on the sample: GotoTeardown jumps to Logout, NextTop starts the second test case at
    // Login, and Stop moves on to the next set's Search. Abort ends the walk, and Ignore continues
    // with PlaceOrder.
    assertEquals("Logout", afterFailedLogin("GotoTeardown"))
    assertEquals("Login", afterFailedLogin("NextTop"))
    assertEquals("Search", afterFailedLogin("Stop"))
    assertEquals(s"code ${ItepConstant.ITEP_E_END.number}", afterFailedLogin("Abort"))
    assertEquals("PlaceOrder", afterFailedLogin("Ignore"))
    // the IfCheck variants skip only after a failed check
    assertEquals("PlaceOrder", afterFailedLogin("NextTopIfCheck"))
  }

  @Test def stopMarksTheRestOfTheSetSkipped(): Unit = {
    val protocols = newDir("stop")
    val itep = started(protocols)
    itep.itepSetVariable("$FailBehavior", "Stop")
    next(itep)
    itep.itepSendReturnCode(0)
    next(itep)
    itep.itepSendReturnCode(-1)
    assertEquals(Seq("Search"), walk(itep))
    itep.itepShutdown()
    val setProtocol = new File(protocols, "protocol_testCase_1.xml")
    // Login passed and PlaceOrder failed. CheckOrder and Logout of test case 1 are never run and
    // show SKIPPED, and the set's verdict in the main protocol is FAIL.
    assertEquals(Seq("PASS", "FAIL", "SKIPPED", "SKIPPED"), all(setProtocol, "//parametercombination[@id='1']//interaction/@exec-verdict"))
    assertEquals("FAIL", query(new File(protocols, "protocol.xml"), "//test-case[@id='1']/@exec-verdict"))
  }

  @Test def failedCheckSkipsToTheNextTestCaseUnderNextTopIfCheck(): Unit = {
    val itep = started()
    itep.itepSetVariable("$FailBehavior", "NextTopIfCheck")
    // The block answers Login with -1 and then fetches again. Login is not a check, so
    // NextTopIfCheck does not skip and PlaceOrder follows.
    assertEquals(Seq("Login", "PlaceOrder"), Seq(next(itep), { itep.itepSendReturnCode(-1); next(itep) }))
    itep.itepSendReturnCode(0)
    assertEquals("CheckOrder", next(itep))
    itep.itepSendReturnCode(-1)
    // CheckOrder is a check, so its failure jumps to Login of test case 2, as $TestCaseID
    // confirms.
    assertEquals("Login", next(itep))
    assertEquals("2", variable(itep, "$TestCaseID"))
    itep.itepShutdown()
  }

  @Test def minorFailBehaviorTurnsPositiveCodesIntoVerdicts(): Unit = {
    val protocols = newDir("minor")
    val itep = started(protocols)
    next(itep)
    // mode 1, behaviour 2: CHECK; error level 1 then stops the set
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepSendExtendedReturnCode(3, 2, 1, 1))
    // The extended call leaves $MinorFailBehavior at 0. That is why the plain
    // itepSendReturnCode(3) further down still gives PASS.
    assertEquals("CHECK", variable(itep, "$Verdict"))
    assertEquals("0", variable(itep, "$MinorFailBehavior"))
    // Error level 1 stopped the first set, so the next command is the second set's Search.
    assertEquals("Search", next(itep))
    // behaviour 1 gives SKIPPED, and the default minor fail behaviour 0 gives PASS
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepSendExtendedReturnCode(3, 1, 0, 1))
    assertEquals("SKIPPED", variable(itep, "$Verdict"))
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepSendReturnCode(3))
    assertEquals("PASS", variable(itep, "$Verdict"))
    // A second answer for the same interaction is only warned with ITEP_W_HAVERET. Behaviour 7 is
    // refused with ITEP_E_UNEXPECTED.
    assertEquals(ItepConstant.ITEP_W_HAVERET.number, itep.itepSendReturnCode(0))
    assertEquals(ItepConstant.ITEP_E_UNEXPECTED.number, itep.itepSendExtendedReturnCode(3, 7, 0, 1))
    itep.itepShutdown()
    // Only Login, interaction 1 of the first set, received the CHECK answer. The later verdicts
    // belong to Search, which is in the second set's protocol.
    assertEquals("CHECK", query(new File(protocols, "protocol_testCase_1.xml"), "//interaction[@id='1']/@exec-verdict"))
  }

  @Test def strictModeFailsAChecksPositiveCode(): Unit = {
    val itep = started()
    itep.itepSetVariable("$RunBehavior", "1")
    // With $RunBehavior 1, commands may be fetched without answering the previous one; the last
    // test shows this is refused by default. The third command is CheckOrder, whose type is C.
    Seq.fill(3)(next(itep))
    assertEquals("C", variable(itep, "$InteractionType"))
    // Under this run behaviour, minor behaviour 2 yields FAIL rather than the CHECK seen in the
    // previous test.
    itep.itepSendExtendedReturnCode(3, 2, 0, 0)
    assertEquals("FAIL", variable(itep, "$Verdict"))
    itep.itepShutdown()
  }

  @Test def abortDoesNotOutliveTheRun(): Unit = {
    val itep = started()
    itep.itepSetVariable("$FailBehavior", "Abort")
    next(itep)
    itep.itepSendReturnCode(-1)
    assertEquals(ItepConstant.ITEP_E_END.number, code(itep.itepGetNextCommand()))
    itep.itepShutdown()

    // The same object is initialized again after shutdown. ITEP_E_RETEXPECTED on the unanswered
    // second fetch shows the new walk runs normally instead of ending at once because of the
    // earlier Abort.
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepInit(report.getPath, newDir("again").getPath))
    next(itep)
    assertEquals(ItepConstant.ITEP_E_RETEXPECTED.number, code(itep.itepGetNextCommand()))
    itep.itepShutdown()
  }
}
