/*
 * Checks what a test execution tool can read and set for the current interaction of the sample
 * report: parameters and references, variables and lists, conditions, user-defined fields,
 * comments, attachments, execution times, advanced content and parallel blocks. JUnit builds a new
 * instance of the class per test, so each test gets its own protocol directory and an ItepJNA
 * already initialized on the sample report. Most tests move to an interaction and call setters.
 * Then finish() walks the rest and shuts down, and only after that are protocol.xml and
 * protocol_testCase_1.xml queried with XPath.
 */
package de.belsavo.itep

import java.io.File
import java.nio.file.Files

import de.belsavo.itep.Fixture._
import de.belsavo.itep.ItepConstant._
import org.junit.Assert._
import org.junit.Test

/** What a test execution tool reads and records for the current interaction, and where it ends up. */
class InteractionDataTest {

  /**
   * Evaluated when JUnit constructs the test instance, so itepInit has already run when the test
   * method starts.
   */
  private val protocols = newDir("protocols")
  private val itep = started(protocols)
  private def main = new File(protocols, "protocol.xml")
  private def setProtocol = new File(protocols, "protocol_testCase_1.xml")
  private def finish(): Unit = {
    // $RunBehavior 1 lets the walk fetch commands even where a test left the current command
    // unanswered. Every remaining command is then answered with 0, and shutdown must return
    // ITEP_OK.
    itep.itepSetVariable("$RunBehavior", "1")
    walk(itep)
    assertEquals(ITEP_OK.number, itep.itepShutdown())
  }

  @Test def parametersComeFromTheTestCaseAndReferencesFeedLaterInteractions(): Unit = {
    next(itep)
    itep.itepSendReturnCode(0)
    assertEquals("PlaceOrder", next(itep))
    // PlaceOrder's parameters come in order: item, amount, the "@{orderId}" reference and the
    // "!{receipt}" reference. The first-parameter call returns the code, the name and three
    // further fields.
    assertEquals(Seq("0", "item", "book", "article", "text"), itep.itepGetFirstParameter().toSeq)
    assertEquals("amount", itep.itepGetNextParameter()(1))
    assertEquals(Seq("2", "@{orderId}"), Seq(itep.itepGetParameter("amount")(1), itep.itepGetNextParameter()(1)))
    assertEquals("!{receipt}", itep.itepGetNextParameter()(1))
    // Reading past the last parameter gives ITEP_E_NOTFOUND. So does asking for "user", which
    // belongs to Login, not to this interaction.
    assertEquals(ITEP_E_NOTFOUND.number, code(itep.itepGetNextParameter()))
    assertEquals(ITEP_E_NOTFOUND.number, code(itep.itepGetParameter("user")))
    // Plain test-case values are read-only; here only the reference parameters accept a value.
    assertEquals(ITEP_E_READONLY.number, itep.itepSetParameter("item", "pen", ""))
    assertEquals(ITEP_OK.number, itep.itepSetParameter("@{orderId}", "4711", ""))
    // While the !{receipt} reference is still unset, the answer is accepted with the warning
    // ITEP_W_MANDATORYCBR. After receipt is set, a second answer only gets ITEP_W_HAVERET.
    assertEquals(ITEP_W_MANDATORYCBR.number, itep.itepSendReturnCode(0))
    assertEquals(ITEP_OK.number, itep.itepSetParameter("!{receipt}", "R-1", "receipt"))
    assertEquals(ITEP_W_HAVERET.number, itep.itepSendReturnCode(0))

    assertEquals("CheckOrder", next(itep))
    // CheckOrder reads the values that PlaceOrder set, under the bare names without the @{} and
    // !{} markers.
    assertEquals("4711", itep.itepGetParameter("orderId")(1))
    assertEquals("R-1", itep.itepGetParameter("receipt")(1))
    itep.itepSendReturnCode(0)
    next(itep)
    itep.itepSendReturnCode(0)
    next(itep)
    // The second test case's Login gets its own value, "bob".
    assertEquals("bob", itep.itepGetParameter("user")(1))
    finish()
    assertEquals("4711", query(main, "//parametercombination[@id='1']/parameter[@name='orderId']/@value"))
    // In the main protocol, orderId has the value 4711 and receipt is marked confirmed. The set
    // protocol keeps receipt's value as well. Test case 2 never set orderId, so its value is
    // empty.
    assertEquals("true", query(main, "//parametercombination[@id='1']/parameter[@name='receipt']/@confirmed"))
    assertEquals("R-1", query(setProtocol, "//parametercombination[@id='1']/parameter[@name='receipt']/@value"))
    assertEquals("", query(setProtocol, "//parametercombination[@id='2']/parameter[@name='orderId']/@value"))
  }

  @Test def variablesAndLists(): Unit = {
    next(itep)
    // After the first command, these variables describe the first set and its interaction number
    // 1.
    assertEquals(Seq("Order", "Shop", "Shop", "1"), Seq("$TestCaseSetName", "$TestCaseSetPath", "$TestProjectName", "$InteractionNumber").map(variable(itep, _)))
    // Reserved $ variables are read-only or accept only known values. Names without $ are free
    // user variables. An unknown $ name can neither be set nor read.
    assertEquals(ITEP_E_READONLY.number, itep.itepSetVariable("$TestCaseID", "9"))
    assertEquals(ITEP_E_UNEXPECTED.number, itep.itepSetVariable("$FailBehavior", "Retry"))
    assertEquals(ITEP_E_UNEXPECTED.number, itep.itepSetVariable("$Unknown", "1"))
    assertEquals(ITEP_OK.number, itep.itepSetVariable("myVariable", "1"))
    assertEquals("1", variable(itep, "myVariable"))
    assertEquals(ITEP_E_NOTFOUND.number, code(itep.itepGetVariable("$Unknown")))

    // Lists are 1-based. The report has two sets, so entry 2 exists and entry 3 is out of bounds,
    // and an unknown list returns ITEP_E_NOTFOUND as its length.
    assertEquals(2, itep.itepGetListLength("%TestCaseSetIDs"))
    assertEquals("Search", itep.itepGetListEntry("%TestCaseSetNames", 2)(1))
    assertEquals(ITEP_E_OUTOFBOUNDS.number, code(itep.itepGetListEntry("%TestCaseSetNames", 3)))
    assertEquals(ITEP_E_NOTFOUND.number, itep.itepGetListLength("%Unknown"))
    // The call sequence runs from the set through the Setup step to Login. The long form at the
    // same position 3 adds the path, and the descriptions list gives Login's description.
    assertEquals("Order|Setup|Login", variable(itep, "$CallSequence"))
    assertEquals("Shop/Account.Login", itep.itepGetListEntry("%LongCallSequence", 3)(1))
    assertEquals("Logs the user in.", itep.itepGetListEntry("%CallSequenceDescriptions", 3)(1))
    assertEquals("user", itep.itepGetListEntry("%ParameterNames", 1)(1))
    assertEquals(Seq("customer", "smoke"), Seq("%TestCaseKeywords", "%TestCaseSetKeywords").map(itep.itepGetListEntry(_, 1)(1)))
    // %%Lists and %%Variables name the lists and variables. Each listed list must have a length of
    // at least 0, and each listed variable must read with code 0.
    val lists = (1 to itep.itepGetListLength("%%Lists")).map(itep.itepGetListEntry("%%Lists", _)(1).toString)
    assertTrue(lists.forall(itep.itepGetListLength(_) >= 0))
    val variables = (1 to itep.itepGetListLength("%%Variables")).map(itep.itepGetListEntry("%%Variables", _)(1).toString)
    assertTrue(variables.forall(name => code(itep.itepGetVariable(name)) == 0))
    itep.itepShutdown()
  }

  @Test def conditionsAreReadAndWrittenBack(): Unit = {
    next(itep)
    // Condition getters return code, name and value. The global postcondition has an empty value
    // until it is set, and Login has a precondition but no postcondition.
    assertEquals(Seq("0", "Shop.LoggedOut", "TRUE"), itep.itepGetFirstGlobalPreCondition().toSeq)
    assertEquals(ITEP_E_NOTFOUND.number, code(itep.itepGetNextGlobalPreCondition()))
    assertEquals(Seq("0", "Shop.NoOpenOrders", ""), itep.itepGetFirstGlobalPostCondition().toSeq)
    assertEquals(Seq("0", "Shop/Account.LoginPageShown", "TRUE"), itep.itepGetFirstPreCondition().toSeq)
    assertEquals(ITEP_E_NOTFOUND.number, code(itep.itepGetFirstPostCondition()))
    assertEquals("No user is logged in.", itep.itepGetConditionDescription("Shop.LoggedOut")(1))
    assertEquals("The order exists.", itep.itepGetConditionDescription("Shop/Order.OrderPlaced")(1))
    assertEquals(ITEP_E_NOTFOUND.number, code(itep.itepGetConditionDescription("Shop.Unknown")))
    assertEquals(ITEP_OK.number, itep.itepSetGlobalPostCondition("Shop.NoOpenOrders", ITEP_C_TRUE.number))
    // Shop.LoggedOut is a global precondition, not one of Login's own, so setting it as an
    // interaction precondition gives ITEP_E_NOTFOUND.
    assertEquals(ITEP_E_NOTFOUND.number, itep.itepSetPreCondition("Shop.LoggedOut", 0))
    assertEquals(ITEP_OK.number, itep.itepSetPreCondition("Shop/Account.LoginPageShown", ITEP_C_FALSE.number))
    itep.itepSendReturnCode(0)
    finish()
    // The global postcondition is written on the set in the main protocol. The interaction
    // precondition is written on interaction 1 in the set protocol.
    assertEquals("TRUE", query(main, "//test-case[@id='1']/tc-spec-conditions/postcondition/@value"))
    assertEquals("FALSE", query(setProtocol, "//parametercombination[@id='1']//interaction[@id='1']/precondition/@value"))
  }

  @Test def userDefinedFieldsAreSetByTheirType(): Unit = {
    next(itep)
    // Fields are read by kind, "spec" or "exec", and the exec list is comma-separated in no fixed
    // order, hence the sort.
    assertEquals(Seq("high", "open"), Seq(itep.itepGetUDF("Priority", "spec")(1), itep.itepGetUDF("Result", "exec")(1)))
    assertEquals(Seq("Result", "Reviewed", "Tester"), itep.itepGetUDFList("exec")(1).toString.split(',').sorted.toSeq)
    // Result refuses "later" but takes "done", and Reviewed refuses "maybe" but takes "TRUE".
    // Tester takes free text. The spec field Priority cannot be set and gives ITEP_E_NOTFOUND.
    assertEquals(ITEP_E_NOTFOUND.number, itep.itepSetUDF("Result", "later"))
    assertEquals(ITEP_OK.number, itep.itepSetUDF("Result", "done"))
    assertEquals(ITEP_E_UNEXPECTED.number, itep.itepSetUDF("Reviewed", "maybe"))
    assertEquals(ITEP_OK.number, itep.itepSetUDF("Reviewed", "TRUE"))
    assertEquals(ITEP_OK.number, itep.itepSetUDF("Tester", "me"))
    assertEquals(ITEP_E_NOTFOUND.number, itep.itepSetUDF("Priority", "low"))
    assertEquals("done", itep.itepGetUDF("Result", "exec")(1))
    itep.itepSendReturnCode(0)
    finish()
    val fields = "//parametercombination[@id='1']/UserDefinedFields/UserDefinedField"
    for (protocol <- Seq(main, setProtocol))
      // Both protocols list the three fields in the order Tester, Result, Reviewed, with "TRUE"
      // written as "true".
      assertEquals(Seq("me", "done", "true"), all(protocol, fields + "/@value"))
  }

  @Test def commentsGoToCommentAndHtmlComment(): Unit = {
    next(itep)
    // The interaction comment keeps '<' and the newline as given, and the appended text follows
    // with no separator.
    assertEquals(ITEP_OK.number, itep.itepSetExecComment("first <line>\nsecond"))
    assertEquals(ITEP_OK.number, itep.itepAppendExecComment("!"))
    assertEquals("first <line>\nsecond!", variable(itep, "$ExecutionComment"))
    assertEquals(ITEP_OK.number, itep.itepSetTestCaseComment("customer could log in"))
    assertEquals("customer could log in", variable(itep, "$TestCaseExecComment"))
    assertEquals(ITEP_OK.number, itep.itepSetTestCaseSetComment("orders & checks"))
    itep.itepSendReturnCode(0)
    next(itep)
    // setTestCaseHtmlComment returns the ItepConstant itself, not its number. Log level 5 is
    // refused, while level 1 is written into interaction 2's comment, including a <short> element.
    assertEquals(ITEP_OK, itep.setTestCaseHtmlComment("<p>customer &amp; shop</p>"))
    assertEquals(ITEP_E_UNEXPECTED.number, itep.itepLog(5, "short", "long", "expected", "actual"))
    assertEquals(ITEP_OK.number, itep.itepLog(1, "short", "long", "expected", "actual"))
    itep.itepSendReturnCode(0)
    finish()
    val login = "//parametercombination[@id='1']//interaction[@id='1']"
    assertEquals("first <line>\nsecond!", query(setProtocol, login + "/comment"))
    // The html-comment form escapes '<' and '>' and puts <br/> before each newline.
    assertEquals("first &lt;line&gt;<br/>\nsecond!", query(setProtocol, login + "/html-comment"))
    assertTrue(query(setProtocol, "//parametercombination[@id='1']//interaction[@id='2']/comment").contains("<short>short</short>"))
    for (protocol <- Seq(main, setProtocol))
      // The later HTML comment replaces the earlier test-case comment, and its plain comment is
      // the decoded text. The set comment is stored the other way round: its html-comment escapes
      // the '&'.
      assertEquals(Seq("customer & shop", "<p>customer &amp; shop</p>"),
        Seq("comment", "html-comment").map(c => query(protocol, "//parametercombination[@id='1']/" + c)))
    assertEquals(Seq("orders & checks", "orders &amp; checks"), Seq("comment", "html-comment").map(c => query(main, "//test-case[@id='1']/" + c)))
  }

  @Test def referencesAndAttachments(): Unit = {
    next(itep)
    val evidence = new File(newDir("evidence").getPath + ".txt")
    Files.write(evidence.toPath, "x".getBytes)
    assertEquals(ITEP_OK.number, itep.itepAddReference("docs/spec.pdf"))
    assertEquals(ITEP_E_NOTFOUND.number, itep.itepAddAttachment(evidence.getPath + ".missing"))
    val tooLarge = new java.io.RandomAccessFile(evidence.getPath + ".large", "rw")
    // A file one byte above 10,000,000 is refused with ITEP_E_OUTOFBOUNDS.
    tooLarge.setLength(10000001)
    tooLarge.close()
    assertEquals(ITEP_E_OUTOFBOUNDS.number, itep.itepAddAttachment(evidence.getPath + ".large"))
    assertEquals(ITEP_OK.number, itep.itepAddAttachment(evidence.getPath))
    // Attaching the same file again gives ITEP_E_EXISTS. Once $AttachExisting is UseExisting, it
    // gives ITEP_W_EXISTS instead, and the entry appears a second time in the list.
    assertEquals(ITEP_E_EXISTS.number, itep.itepAddAttachment(evidence.getPath))
    itep.itepSetVariable("$AttachExisting", "UseExisting")
    assertEquals(ITEP_W_EXISTS.number, itep.itepAddAttachment(evidence.getPath))
    // Attachments are copied into attachments/ under the workspace directory.
    val attachment = new File(itep.getWorkSpaceDir, "attachments/" + evidence.getName)
    assertTrue(attachment.isFile)
    // The reference list returns comma-separated names, paths and types. Attachment names are
    // relative, while their paths are absolute. The spec list holds the report's hyperlink, and
    // "plan" is not a known kind.
    val Array(result, names, paths, types) = itep.itepGetReferenceList("exec")
    assertEquals(Seq("0", s"docs/spec.pdf,attachments/${evidence.getName},attachments/${evidence.getName}", "reference,attachment,attachment"),
      Seq(result, names, types))
    assertEquals(s"docs/spec.pdf,${attachment.getAbsolutePath},${attachment.getAbsolutePath}", paths)
    assertEquals(Seq("0", "https://shop.test/login", "https://shop.test/login", "hyperlink"), itep.itepGetReferenceList("spec").toSeq)
    assertEquals(ITEP_E_UNEXPECTED.number, code(itep.itepGetReferenceList("plan")))
    itep.itepSendReturnCode(0)
    finish()
    assertEquals("docs/spec.pdf", query(setProtocol, "//parametercombination[@id='1']//interaction[@id='1']/reference[1]"))
    // The reference is recorded both on interaction 1 in the set protocol and on the test case in
    // the main protocol.
    assertEquals("docs/spec.pdf", query(main, "//parametercombination[@id='1']/reference[1]"))
  }

  @Test def executionTimesAreMeasuredOrSet(): Unit = {
    next(itep)
    // The interaction's time cannot be read before the interaction has been answered.
    assertEquals(ITEP_E_FALSECONTEXT.number, code(itep.itepGetExecutionTime("Interaction")))
    itep.itepSendReturnCode(0)
    // After the answer the time is measured automatically. Setting and appending switch it to
    // manual: 1.500 s plus 0.250 s gives 00:00:00:01.750, written as 1750 in the protocol.
    assertEquals("auto", itep.itepManageExecutionTime("state", "Interaction", "")(1))
    assertEquals(ITEP_OK.number, itep.itepSetExecutionTime("Interaction", "00:00:00:01.500"))
    assertEquals(ITEP_OK.number, itep.itepAppendExecutionTime("Interaction", "00:00:00:00.250"))
    assertEquals("00:00:00:01.750", itep.itepGetExecutionTime("Interaction")(1))
    assertEquals("manual", itep.itepManageExecutionTime("state", "Interaction", "")(1))
    // A free-form "1.5 s" is refused. The four-part form 00:00:01:00.000 is one minute, which the
    // main protocol shows as 60000.
    assertEquals(ITEP_E_UNEXPECTED.number, itep.itepSetExecutionTime("TestCase", "1.5 s"))
    assertEquals(ITEP_OK.number, itep.itepSetExecutionTime("TestCase", "00:00:01:00.000"))
    next(itep)
    itep.itepSendReturnCode(0)
    finish()
    assertEquals("1750", query(setProtocol, "//parametercombination[@id='1']//interaction[@id='1']/duration/@value"))
    assertEquals("60000", query(main, "//parametercombination[@id='1']/duration/@value"))
  }

  @Test def advancedContentOfTheInteraction(): Unit = {
    next(itep)
    // Login has no advanced content, so both fields are empty.
    assertEquals(Seq("0", "", ""), itep.itepGetAdvancedContent().toSeq)
    itep.itepSendReturnCode(0)
    next(itep)
    val content = new File(itep.getWorkSpaceDir, "content/order.txt")
    // PlaceOrder's content gives a value and the path of a file copied into the workspace.
    assertEquals(Seq("0", "ORD-1", content.getPath), itep.itepGetAdvancedContent().toSeq)
    // the workspace holds the file that the report names beside itself
    assertEquals(Files.readAllLines(new File("examples/content/order.txt").toPath), Files.readAllLines(content.toPath))
    itep.itepShutdown()
  }

  @Test def parallelInteractionsGetTheirReturnCodesByPosition(): Unit = {
    itep.itepSetVariable("$RunBehavior", "1")
    next(itep)
    // With no open block, stopping gives ITEP_E_NOPARALLELEXECUTION.
    assertEquals(ITEP_E_NOPARALLELEXECUTION.number, itep.itepStopParallel(0))
    assertEquals(ITEP_OK.number, itep.itepStartParallel())
    Seq.fill(2)(next(itep))
    // The open interactions of the block are listed by position, joined with '|'. Only listed
    // positions can be answered, and a position in another test case is out of scope.
    assertEquals("0.0.0|0.0.1|0.0.2", itep.itepGetOpenInteractionsList()(1))
    assertEquals(ITEP_OK.number, itep.itepSendReturnCodeAtPosition("0.0.1", 0))
    assertEquals(ITEP_E_NOTFOUND.number, itep.itepSendReturnCodeAtPosition("0.0.3", 0))
    assertEquals(ITEP_E_OUTOFSCOPE.number, itep.itepSendReturnCodeAtPosition("1.0.0", 0))
    assertEquals("CheckOrder", itep.itepGetNextCommandAtPosition("0.0.2")(1))
    assertEquals(ITEP_OK.number, itep.itepStopParallel(-1))
    // After the stop, no block is open. A new block can be exited once, and a second exit finds no
    // block.
    assertEquals(ITEP_E_NOPARALLELEXECUTION.number, code(itep.itepGetOpenInteractionsList()))
    itep.itepStartParallel()
    assertEquals(ITEP_OK.number, itep.itepExitParallel())
    assertEquals(ITEP_E_NOPARALLELEXECUTION.number, itep.itepExitParallel())
    // a jump to the first interaction of the test case that the last command started keeps the block
    assertEquals(Seq("Logout", "Login"), Seq(next(itep), { itep.itepSendReturnCode(0); next(itep) }))
    itep.itepStartParallel()
    // The new block's only open position is the Login just fetched, and $Parallel reads "true"
    // while the block is open.
    val position = itep.itepGetOpenInteractionsList()(1)
    assertEquals("Login", itep.itepGetNextCommandAtPosition(position.toString)(1))
    assertEquals(Seq("0", position, "true"), itep.itepGetOpenInteractionsList().toSeq :+ variable(itep, "$Parallel"))
    finish()
    // Only PlaceOrder and Logout were answered with 0. Login and CheckOrder, still open when the
    // block was stopped, end as FAIL.
    assertEquals(Seq("FAIL", "PASS", "FAIL", "PASS"), all(setProtocol, "//parametercombination[@id='1']//interaction/@exec-verdict"))
  }
}
