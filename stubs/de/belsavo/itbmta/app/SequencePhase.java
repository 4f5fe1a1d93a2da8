// Stand-in for the library de.belsavo.itbmta, which no registry serves: only what this project calls.
package de.belsavo.itbmta.app;

/** The phase of a step or an interaction, as the report's phase attribute names it. */
public enum SequencePhase {
    Teardown
}
