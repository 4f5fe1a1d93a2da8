/*
 * Tests runs through the command loop: each itepGetNextCommand is answered with
 * itepSendReturnCode, and afterwards the protocol XML files are checked with XPath. Filtered test
 * cases are passed over and keep the verdict UNDEFINED, which outranks PASS in the test case
 * verdict. Other tests cover sets whose test case ids repeat, the parameter names and values
 * handed out with each command, the $RunBehavior switch, a second init on the same instance, and
 * jumping to a set.
 */
package de.belsavo.itep

import java.io.File

import de.belsavo.itep.Fixture._
import org.junit.Assert._
import org.junit.Test

class WalkTest {

  @Test def walksEveryPlannedTestCaseAndWritesTheVerdicts(): Unit = {
    val protocols = newDir("walk")
    val itep = started(protocols)

    // The first command of the run opens both a new test case set and a new test case.
    assertEquals("Login", next(itep))
    assertTrue(itep.itepHasStartedANewTestCaseSet())
    assertTrue(itep.itepHasStartedANewTestCase())
    assertEquals("alice", itep.itepGetParameter("user")(1))
    itep.itepSendReturnCode(0)
    assertEquals("PlaceOrder", next(itep))
    // PlaceOrder is the second step of the same test case, so no new test case starts.
    assertFalse(itep.itepHasStartedANewTestCase())
    itep.itepSendReturnCode(0)
    // the filtered test case 3 is passed over: after the second test case comes the second set
    assertEquals(allCommands.drop(2), walk(itep))
    assertEquals(ItepConstant.ITEP_E_END.number, code(itep.itepGetNextCommand()))
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepShutdown())

    val setProtocol = new File(protocols, "protocol_testCase_1.xml")
    // Set 1 has three parameter combinations; the filtered third one keeps UNDEFINED.
    assertEquals(Seq("PASS", "PASS", "UNDEFINED"), all(setProtocol, "//parametercombination/@exec-verdict"))
    assertEquals(Seq.fill(8)("PASS"), all(setProtocol, "//parametercombination[@id!='3']//interaction/verdict/@value"))
    assertEquals(Seq.fill(8)("PASS"), all(setProtocol, "//parametercombination[@id!='3']//step/@exec-verdict"))
    val main = new File(protocols, "protocol.xml")
    assertEquals("PASS", query(main, "//test-case[@id='2']/@exec-verdict"))
    val durations = all(main, "//test-case[@id='1']//parametercombination/duration/@value").map(_.toLong)
    // The duration of a test case in protocol.xml equals the sum of its combinations' durations.
    assertEquals(durations.sum, query(main, "//test-case[@id='1']/duration/@value").toLong)
    assertEquals("PASS", query(main, "//test-case[@id='1']//parametercombination[@id='2']/verdict/@value"))
    // the filtered test case stays UNDEFINED and outranks PASS
    assertEquals("UNDEFINED", query(main, "//test-case[@id='1']/@exec-verdict"))
  }

  @Test def eachSetStartsWithItsOwnFirstTestCaseWhereIdsRepeat(): Unit = {
    val protocols = newDir("repeated-ids")
    // Each set gives its commands and its test cases as (id, filtered) pairs. Ids 1 and 2 recur in
    // every set, so only $TestCaseUID tells them apart.
    val itep = started(protocols, reportOf(
      Seq("Dig", "Sow") -> Seq("1" -> false),
      Seq("Rake") -> Seq("1" -> true, "2" -> false),
      Seq("Water") -> Seq("1" -> false, "2" -> true),
      Seq("Reap") -> Seq("1" -> false, "2" -> false)))
    val commands = Iterator.continually(itep.itepGetNextCommand()).takeWhile(code(_) == 0).map { command =>
      // "+" marks the first command of a test case; Sow follows Dig in the same test case and has
      // none.
      val started = if (itep.itepHasStartedANewTestCase()) "+" else ""
      // Sow alone fails, with -1, so set 1 ends with the verdict FAIL.
      itep.itepSendReturnCode(if (command(1) == "Sow") -1 else 0)
      s"$started${command(1)}@${variable(itep, "$TestCaseUID")}"
    }.toList
    // Set 2 starts at its test case 2 because its test case 1 is filtered; set 3 runs only its
    // test case 1.
    assertEquals(Seq("+Dig@tc-1-1", "Sow@tc-1-1", "+Rake@tc-2-2", "+Water@tc-3-1", "+Reap@tc-4-1", "+Reap@tc-4-2"), commands)
    itep.itepShutdown()
    assertEquals(Seq("UNDEFINED", "PASS"), all(new File(protocols, "protocol_testCase_2.xml"), "//parametercombination/@exec-verdict"))
    assertEquals(Seq("PASS", "PASS"), all(new File(protocols, "protocol_testCase_4.xml"), "//parametercombination/@exec-verdict"))
    // Sets 2 and 3 are UNDEFINED because each holds a filtered test case; set 4 passes both.
    assertEquals(Seq("FAIL", "UNDEFINED", "UNDEFINED", "PASS"), all(new File(protocols, "protocol.xml"), "//test-case/@exec-verdict"))
  }

  @Test def handsOutTheValuesOfEachTestCase(): Unit = {
    val itep = started()
    val values = Iterator.continually(itep.itepGetNextCommand()).takeWhile(code(_) == 0).map { command =>
      itep.itepSendReturnCode(0)
      s"${command(1)}(${command(2)}=${command(3)})"
    }.toList
    assertEquals("Login(user=alice)", values.head)
    // command(2) holds the parameter names joined by "|", and command(3) holds the values in the
    // same order. Here @{orderId} and !{receipt} have empty values.
    assertEquals("PlaceOrder(item|amount|@{orderId}|!{receipt}=pen|2||)", values(5))
    assertEquals("Search(term=chair)", values.last)
    itep.itepShutdown()
  }

  @Test def demandsAReturnCodeWhileTheRunBehaviorIsZero(): Unit = {
    val itep = started()
    next(itep)
    // While $RunBehavior is "0", a second command without a return code in between is refused with
    // ITEP_E_RETEXPECTED.
    assertEquals(ItepConstant.ITEP_E_RETEXPECTED.number, code(itep.itepGetNextCommand()))
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepSetVariable("$RunBehavior", "1"))
    assertEquals("PlaceOrder", next(itep))
    itep.itepShutdown()
  }

  @Test def walksAgainAfterShutdownAndInitOnTheSameInstance(): Unit = {
    val itep = started()
    // This is a def, so it reads the list lengths anew after the second init.
    def listsOfNames = Seq("%%Variables", "%%Lists").map(itep.itepGetListLength)
    val names = listsOfNames
    assertEquals(allCommands, walk(itep))
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepShutdown())

    val second = newDir("second")
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepInit(report.getPath, second.getPath))
    // Equal lengths show the second init builds the variable and list names as the first did.
    assertEquals(names, listsOfNames)
    assertEquals(allCommands, walk(itep))
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepShutdown())
    assertEquals("PASS", query(new File(second, "protocol.xml"), "//test-case[@id='2']/@exec-verdict"))
  }

  @Test def jumpsToATestCaseSet(): Unit = {
    val itep = started()
    next(itep)
    // The report has two sets, so set 3 is out of scope.
    assertEquals(ItepConstant.ITEP_E_OUTOFSCOPE.number, itep.itepLoadTestCaseSet(3))
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepLoadTestCaseSet(2))
    assertEquals(Seq("Search"), walk(itep))
    // Set 1 can be loaded again after set 2 has run to its end.
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepLoadTestCaseSet(1))
    assertEquals("Login", next(itep))
    assertEquals("1", variable(itep, "$TestCaseSetNumber"))
    itep.itepShutdown()
  }
}
