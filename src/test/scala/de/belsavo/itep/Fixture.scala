package de.belsavo.itep

import java.io.File
import java.nio.file.Files
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.{XPathConstants, XPathFactory}

import org.junit.Assert.assertEquals
import org.w3c.dom.{Document, NodeList}

/** The sample report of the example, and what the tests do with it again and again. */
object Fixture {

  val report = new File("examples/report.xml")

  /** A new directory below target/; it does not exist yet. */
  def newDir(name: String): File = {
    val parent = new File("target/test-runs")
    parent.mkdirs()
    val dir = Files.createTempDirectory(parent.toPath, name).toFile
    dir.delete()
    dir
  }

  def code(result: Array[AnyRef]): Int = result(0).toString.toInt

  /** A new instance, initialized on the sample report, with the protocols going to protocolDir. */
  def started(protocolDir: File = newDir("protocols"), input: File = report): ItepJNA = {
    val itep = new ItepJNA("5.0")
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepInit(input.getPath, protocolDir.getPath))
    itep
  }

  /** Moves to the next command and checks that there is one; the command's name. */
  def next(itep: ItepJNA): String = {
    val command = itep.itepGetNextCommand()
    assertEquals(ItepConstant.ITEP_OK.number, code(command))
    command(1).toString
  }

  /** Answers every remaining command with returnCode; the names of the commands, until ITEP_E_END. */
  def walk(itep: ItepJNA, returnCode: Int = 0): Seq[String] = {
    val commands = Iterator.continually(itep.itepGetNextCommand()).takeWhile { command =>
      if (code(command) != ItepConstant.ITEP_OK.number) assertEquals(ItepConstant.ITEP_E_END.number, code(command))
      code(command) == ItepConstant.ITEP_OK.number
    }.map { command =>
      itep.itepSendReturnCode(returnCode)
      command(1).toString
    }
    commands.toList
  }

  /** The commands of the sample report, for its two planned test cases and its second set. */
  val allCommands = Seq("Login", "PlaceOrder", "CheckOrder", "Logout", "Login", "PlaceOrder", "CheckOrder", "Logout", "Search")

  /**
   * A report in a new directory with one set per entry: the names of its interactions, which each
   * of its test cases runs, and the ids of its test cases with whether each is filtered out.
   */
  def reportOf(sets: (Seq[String], Seq[(String, Boolean)])*): File = {
    val dir = newDir("report")
    dir.mkdirs()
    val file = new File(dir, "report.xml")
    scala.xml.XML.save(file.getPath, <itb-export-report setting="1" expansion="1">
      <header><project name="Farm"/><version name="1"/><cycle name="C"/></header>
      {sets.zipWithIndex.map { case ((interactions, testCases), s) =>
        <test-case id={s"${s + 1}"} uid={s"tcs-${s + 1}"}>
          <numbering>{s + 1}</numbering><name>{s"Set${s + 1}"}</name><path>{s"/Farm/Set${s + 1}"}</path>
          <tc-spec-conditions/>
          <tc-spec-param-properties>{testCases.map { case (id, _) => <parametercombination id={id} uid={s"tc-${s + 1}-$id"}/> }}</tc-spec-param-properties>
          <tc-exec-param-properties>{testCases.collect { case (id, true) => <parametercombination-filtered uid={s"tc-${s + 1}-$id"}/> }}</tc-exec-param-properties>
          <actions-and-reactions><step name="Top">{interactions.zipWithIndex.map { case (name, i) =>
            <metawordCall call_id={s"${i + 1}"} name={name} path="Farm" type="A" uid={s"mw-$name"}/> }}</step></actions-and-reactions>
        </test-case> }}
    </itb-export-report>, "UTF-8", xmlDecl = true)
    file
  }

  def variable(itep: ItepJNA, name: String): String = itep.itepGetVariable(name)(1).toString

  def xml(file: File): Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)

  def query(file: File, xpath: String): String = XPathFactory.newInstance().newXPath().evaluate(xpath, xml(file))

  def all(file: File, xpath: String): Seq[String] = {
    val nodes = XPathFactory.newInstance().newXPath().evaluate(xpath, xml(file), XPathConstants.NODESET).asInstanceOf[NodeList]
    (0 until nodes.getLength).map(nodes.item(_).getTextContent)
  }
}
