package de.belsavo.itep.example

import de.belsavo.itep.{ItepConstant, ItepJNA}

/**
 * The part a test execution tool plays: it walks the report with ItepJNA, hands each command to
 * its test elements (here it only prints them), answers with a return code and writes the
 * protocols.
 *
 * Arguments: the export report and the directory for the protocols.
 */
object RunReport {

  def main(args: Array[String]): Unit = {
    val Array(report, protocolDir) = args
    val itep = new ItepJNA("5.0")
    val init = itep.itepInit(report, protocolDir)
    if (init != ItepConstant.ITEP_OK.number) sys.error(s"itepInit answered $init")

    var command = itep.itepGetNextCommand()
    while (command(0).toString.toInt == ItepConstant.ITEP_OK.number) {
      val names = command(2).toString.split('|').filter(_.nonEmpty)
      val values = command(3).toString.split("\\|", -1)
      val parameters = names.zip(values).map { case (name, value) => s"$name=$value" }
      println(s"${command(1)}(${parameters.mkString(", ")})")
      itep.itepSendReturnCode(0)
      command = itep.itepGetNextCommand()
    }
    if (command(0).toString.toInt != ItepConstant.ITEP_E_END.number) println(s"itepGetNextCommand answered ${command(0)}")

    println(s"itepShutdown: ${itep.itepShutdown()}; protocols in ${new java.io.File(protocolDir).getAbsolutePath}")
  }
}
