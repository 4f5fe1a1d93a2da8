/*
 * Runs a child JVM that walks the first set of the sample report and exits without itepShutdown.
 * The test then checks that the finished set's protocols were still written with PASS verdicts,
 * while the unfinished second set stays UNDEFINED.
 */
package de.belsavo.itep

import java.io.File

import de.belsavo.itep.Fixture._
import org.junit.Assert._
import org.junit.Test

class ShutdownHookTest {

  @Test def protocolsOfFinishedSetsAreSavedWhenTheJvmEndsWithoutShutdown(): Unit = {
    val protocols = newDir("hook")
    val output = ChildJvm.run(Map.empty, "first-set-without-shutdown", protocols.getAbsolutePath)
    // The child prints the ninth command, Search, which shows it had entered the second set before
    // exiting.
    assertTrue(output, output.split("\n").contains("Search"))
    assertEquals(Seq("PASS", "PASS"), all(new File(protocols, "protocol.xml"), "//test-case[@id='1']//parametercombination[@id!='3']/@exec-verdict"))
    assertEquals(Seq.fill(8)("PASS"), all(new File(protocols, "protocol_testCase_1.xml"), "//parametercombination[@id!='3']//interaction/@exec-verdict"))
    assertEquals("UNDEFINED", query(new File(protocols, "protocol_testCase_2.xml"), "//interaction/@exec-verdict"))
  }
}
