/*
 * Holds test case set summaries as an ordered list, in insertion order, and gives access by index,
 * a count and the list of their ids in that order.
 */
package de.belsavo.itep;

import java.util.ArrayList;
import java.util.List;

public class MainProtocolSummary {
	private final List<TestCaseSetSummary> testCaseSets = new ArrayList<>();

	void addTestCaseSet(final TestCaseSetSummary tcs) {
		testCaseSets.add(tcs);
	}

	/**
	 * idx must be between 0 and testCaseSetCount() minus 1, or List.get throws
	 * IndexOutOfBoundsException.
	 */
	TestCaseSetSummary getTestCaseSetAt(final int idx) {
		return testCaseSets.get(idx);
	}

	int testCaseSetCount() {
		return testCaseSets.size();
	}

	/**
	 * Builds a new list on each call; duplicate ids stay duplicated.
	 */
	List<String> testCaseSetIds() {
		final List<String> ids = new ArrayList<>();
		for (final TestCaseSetSummary tcs : testCaseSets) {
			ids.add(tcs.id());
		}
		return ids;
	}
	
}
