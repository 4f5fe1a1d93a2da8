package de.belsavo.itep

import java.io.File

import scala.io.Source

/** A second JVM for what a test cannot do in its own: other environment variables, or an end without itepShutdown. */
object ChildJvm {

  def run(environment: Map[String, Option[String]], args: String*): String = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val command = Seq(java, "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
      "de.belsavo.itep.ChildJvm") ++ args
    val builder = new ProcessBuilder(command: _*).redirectErrorStream(true)
    environment.foreach {
      case (name, Some(value)) => builder.environment().put(name, value)
      case (name, None) => builder.environment().remove(name)
    }
    val process = builder.start()
    val output = Source.fromInputStream(process.getInputStream).mkString
    process.waitFor()
    output
  }

  def main(args: Array[String]): Unit = args.toList match {
    case "info" :: Nil =>
      println(new ItepJNA("5.0").itepInfo()(1))
    case "first-set-without-shutdown" :: protocolDir :: Nil =>
      // a second run of one instance, ended by the JVM after its first set
      val itep = Fixture.started(Fixture.newDir("first"))
      itep.itepShutdown()
      itep.itepInit(Fixture.report.getPath, protocolDir)
      Fixture.allCommands.take(8).foreach { _ =>
        Fixture.next(itep)
        itep.itepSendReturnCode(0)
      }
      println(Fixture.next(itep))
  }
}
