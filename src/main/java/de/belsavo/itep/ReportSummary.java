package de.belsavo.itep;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contains information about the results of an iTEP test execution. The
 * TestCaseSets are indexed by their id to allow fast access.
 */
public class ReportSummary {
	final String project;
	final String tov;
	final String cycle;

	/**
	 * Insertion-ordered. Adding an id again replaces the summary but keeps its original position.
	 */
	private final Map<String, TestCaseSetSummary> testCaseSetsMap = new LinkedHashMap<>();

	ReportSummary(final String project, final String tov, final String cycle) {
		this.project = project;
		this.tov = tov;
		this.cycle = cycle;
	}

	public void addTestCaseSet(final TestCaseSetSummary tcs) {
		testCaseSetsMap.put(tcs.id(), tcs);
	}

	public TestCaseSetSummary getTestCaseSet(final String id) {
		return testCaseSetsMap.get(id);
	}

	/**
	 * This is a live view of the map, so later adds show up in it.
	 */
	Collection<TestCaseSetSummary> testCaseSets() {
		return testCaseSetsMap.values();
	}

}
