/*
 * Tests the setup and teardown of an ItepJNA instance. Init is refused before it runs, on a
 * missing or wrong input file, a second time, with a different wrapper version, or when the
 * protocol directory is a plain file. After init the report's project variables can be read,
 * shutdown succeeds once, and itepInfo describes the wrapper, the native library and
 * ITEPCLASSPATH.
 */
package de.belsavo.itep

import de.belsavo.itep.Fixture._
import org.junit.Assert._
import org.junit.Test

class StartTest {

  @Test def startsOnceFromAnExportReport(): Unit = {
    val itep = new ItepJNA("5.0")
    assertEquals(ItepConstant.ITEP_E_NOTINIT.number, code(itep.itepGetNextCommand()))
    assertEquals(ItepConstant.ITEP_E_FILE.number, itep.itepInit("examples/missing.xml", newDir("missing").getPath))
    // pom.xml exists but is not an export report, so it is rejected with the same ITEP_E_FILE as a
    // missing file.
    assertEquals(ItepConstant.ITEP_E_FILE.number, itep.itepInit("pom.xml", newDir("pom").getPath))
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepInit(report.getPath, newDir("start").getPath))
    // The second init is refused even though its protocol directory is new.
    assertEquals(ItepConstant.ITEP_E_ALREADYINIT.number, itep.itepInit(report.getPath, newDir("again").getPath))
    assertEquals(Seq("Shop", "1.0", "Cycle 1", "2"), Seq("$TestProjectName", "$TestObjectVersionName", "$TestCycleName", "$TestCaseSetCount").map(variable(itep, _)))
    assertEquals(ItepConstant.ITEP_OK.number, itep.itepShutdown())
    assertEquals(ItepConstant.ITEP_E_NOTINIT.number, itep.itepShutdown())
  }

  @Test def refusesAnotherNativeVersion(): Unit = {
    // The instance is built for "4.9" while the native side reports 5.0, so init answers
    // ITEP_VERSION_MISMATCH.
    assertEquals(ItepConstant.ITEP_VERSION_MISMATCH.number, new ItepJNA("4.9").itepInit(report.getPath, newDir("old").getPath))
  }

  @Test def protocolDirectoryMustNotBeAFile(): Unit = {
    val file = newDir("file")
    file.createNewFile()
    assertEquals(ItepConstant.ITEP_E_FILE.number, new ItepJNA("5.0").itepInit(report.getPath, file.getPath))
  }

  @Test def infoDescribesTheInstanceAndItsEnvironment(): Unit = {
    val info = new ItepJNA("5.0").itepInfo()(1).toString
    assertTrue(info.contains("iTEP JAR version      = 5.0"))
    assertTrue(info.contains("iTEP DLL / SO version = 5.0"))
    assertTrue(info.contains("ITEPCLASSPATH         = " + System.getenv("ITEPCLASSPATH")))
    // A wrapper built with a null version reports "<pure java wrapper>" in place of a version.
    assertTrue(new ItepJNA(null).itepInfo()(1).toString.contains("<pure java wrapper>"))
    // The variable is removed in a child JVM because this process cannot unset its own
    // environment.
    assertTrue(ChildJvm.run(Map("ITEPCLASSPATH" -> None), "info").contains("ITEPCLASSPATH         = <not set>"))
  }
}
