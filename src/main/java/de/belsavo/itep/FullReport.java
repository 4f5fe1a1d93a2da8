/*
 * Splits the workspace's XML report into per-test-case-set sub files through FullReportSplitter
 * and builds a ReportSummary from the report scope and the set summaries. init must succeed before
 * summary returns anything; when no report scope is found it leaves summary null and returns
 * false. findTestCaseSetNode loads a split sub-report by ID from the workspace and returns null
 * when none is available. reset drops the summary.
 */
package de.belsavo.itep;

import de.belsavo.itep.extern.ItepWorkSpace;

import java.util.Collection;
import java.util.logging.Logger;

import org.w3c.dom.Element;

import scala.Option;
import scala.Tuple2;

public class FullReport {
    private final ItepWorkSpace workspace;
    private ReportSummary summary;

    FullReport(ItepWorkSpace workspace) {
        this.workspace = workspace;
    }

    /**
     * Only the "no report scope" message depends on this flag; the start and finish messages are
     * logged in every case.
     */
    private static Boolean isVerbose = ItepStringConstants.LOG_PROTOCOL.equals("verbose");
    private static final Logger LOGGER = Logger.getLogger(FullReport.class.getName());

    public boolean init(String encoding) {
        LOGGER.info("iTEP: FullReport.init(): started init.\n");
        long start = System.currentTimeMillis();

        Tuple2<Option<ReportScope>, Collection<TestCaseSetSummary>> parsingResult = new FullReportSplitter(workspace.xmlReportFile(), workspace.tempDir(), encoding, isVerbose).parseAndReturnReportScopeAndTestCases();
        Option<ReportScope> maybeReportScope = parsingResult._1();
        if (maybeReportScope.isEmpty()) {
            summary = null;
            if (isVerbose) {
                LOGGER.info("iTEP: FullReport.init(): found no report scope data within " + (System.currentTimeMillis() - start) + " millis.\n");
            }
            return false;
        }

        ReportScope reportScope = maybeReportScope.get();
        Collection<TestCaseSetSummary> testCaseSets = parsingResult._2();
        // The summary takes the project, tov and cycle from the scope, and then each set summary
        // is added in the collection's iteration order.
        summary = new ReportSummary(reportScope.project(), reportScope.tov(), reportScope.cycle());
        for (TestCaseSetSummary tcs : testCaseSets) {
            summary.addTestCaseSet(tcs);
        }
        LOGGER.info("iTEP: FullReport.init(): finished splitting of report file in " + testCaseSets.size() + " sub files within " + (System.currentTimeMillis() - start) + " millis.\n");

        return true;
    }

    ReportSummary summary() {
        return summary;
    }

    Element findTestCaseSetNode(String id) {
        return workspace.loadSubReport(id).getOrElse(null);
    }

    public void reset() {
        summary = null;
    }
}
