package de.belsavo.itep;

/**
 * Any position in the event stream can unambiguous be identified by a combination of three numbers.
 * JITEP represents such a position object by a test case set, a test case number and an interaction number.
 */
public class UniquePosition {
	
	/**
	 * The test case set of the event stream position.
	 */
	private final transient int testCaseSet;
	
	/**
	 * The test case of the event stream position.
	 */
	private final transient int testCase;
	
	/**
	 * The interaction number of the event stream position.
	 */
	private final transient int interaction;
	
	/**
	 * Constructor getting the three numbers representing an event stream position.
	 * @param testCaseSet
	 * @param testCase
	 * @param interaction
	 */
	public UniquePosition(final int testCaseSet, final int testCase, final int interaction) {
		this.testCaseSet = testCaseSet;
		this.testCase = testCase;
		this.interaction = interaction;
	}
	
	/**
	 * Returns whether this event stream position comes first than a given other one.
	 * @param uniquePos
	 * @return true if this event stream position comes before the one given
	 */
	public boolean isBefore(final UniquePosition uniquePos) {
		// Compares lexicographically by set, then case, then interaction. For example, 1.5.9 is
		// before 2.0.0. Equal positions give false, and a null argument throws.
		boolean result = false;
		if (this.testCaseSet < uniquePos.testCaseSet) {
			result = true;
		} else if (this.testCaseSet == uniquePos.testCaseSet) {
			if (this.testCase < uniquePos.testCase) {
				result = true;
			} else if (this.testCase == uniquePos.testCase) {
				if (this.interaction < uniquePos.interaction) {
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns a string representation of this event stream position.
	 * @return the event stream position as string
	 */
	public String getUID() {
		// Dotted form without padding, e.g. (3, 1, 12) gives "3.1.12". As text, "10.0.0" sorts
		// before "2.0.0", so string order does not follow isBefore.
		return this.testCaseSet + "." + this.testCase + "." + this.interaction;
	}
}
