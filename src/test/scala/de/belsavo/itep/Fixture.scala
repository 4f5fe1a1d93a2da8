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

  def variable(itep: ItepJNA, name: String): String = itep.itepGetVariable(name)(1).toString

  def xml(file: File): Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)

  def query(file: File, xpath: String): String = XPathFactory.newInstance().newXPath().evaluate(xpath, xml(file))

  def all(file: File, xpath: String): Seq[String] = {
    val nodes = XPathFactory.newInstance().newXPath().evaluate(xpath, xml(file), XPathConstants.NODESET).asInstanceOf[NodeList]
    (0 until nodes.getLength).map(nodes.item(_).getTextContent)
  }
}
