/*
 * Keeps a table of named settings that defaults fill on construction and reset, and that callers
 * read and write by name. setVariable checks a new value against the variable's allowed-value list
 * or its boolean-only flag and returns an ItepConstant status code instead of throwing. Read-only
 * defaults carry empty values unless given one. A name not yet known is added as a new writable
 * variable.
 */
package de.belsavo.itep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ItepVariables {
	/**
	 * Maps each variable name, including its leading dollar sign, to its value and rules; names
	 * are case-sensitive HashMap keys, so "$testlevel" and "$TestLevel" are different entries.
	 */
	private final Map<String, ItepVariable> itepVars = new HashMap<>();

	public ItepVariables() {
		loadDefaultVariables();
	}

	/**
	 * Called from the constructor and from reset; each call re-creates every entry, so any value
	 * set earlier for one of these names is replaced.
	 */
	private void loadDefaultVariables() {
		List<String> allowedEncodings = new ArrayList<>();
		allowedEncodings.add("utf8");
		allowedEncodings.add("utf-8");
		allowedEncodings.add("us-ascii");
		allowedEncodings.add("ascii");
		allowedEncodings.add("cp437");
		allowedEncodings.add("cp-437");
		allowedEncodings.add("cp850");
		allowedEncodings.add("cp-850");
		allowedEncodings.add("cp1252");
		allowedEncodings.add("cp-1252");
		allowedEncodings.add("iso8859-1");
		allowedEncodings.add("iso-8859-1");
		allowedEncodings.add("iso8859-15");
		allowedEncodings.add("iso-8859-15");

		List<String> allowedFileEncodings = new ArrayList<>();
		allowedFileEncodings.add("utf-8");
		allowedFileEncodings.add("utf-16");
		allowedFileEncodings.add("iso-8859-15");

		// Picks the overload taking a list, so later setVariable calls for this name must match
		// one of these lowercase spellings.
		addVariable("$_StrEncoding", "UTF-8", false, allowedEncodings);
		addVariable("$_FileEncoding", "UTF-16", false, allowedFileEncodings);
		addVariable("$LogSystemVariables", "false", false, true);
		// setVariable lowercases the candidate before lookup, so "GotoTeardown" becomes
		// "gototeardown" and is accepted, and the digits 0 to 3 are valid too.
		addVariable("$FailBehavior", "GotoTeardown", false,
				Arrays.asList("stop", "nexttop", "nexttopifcheck", "nexttopifflow", "ignore", "abort", "gototeardown",
						"gototeardownifcheck", "gototeardownifflow", "0", "1", "2", "3"));
		addVariable("$TestLevel", "0", false, Arrays.asList("0", "1", "2"));
		addVariable("$MinorFailBehavior", "0", false, Arrays.asList("0", "1", "2", "3"));
		addVariable("$MinorErrorLevel", "0", false, Arrays.asList("0", "1", "2", "3", "4"));
		addVariable("$MinorFailBehaviorMode", "0", false, Arrays.asList("0", "1"));
		addVariable("$RunBehavior", "0", false, Arrays.asList("0", "1"));
		addVariable("$Parallel", "0", true, true);

		// Read-Only variables
		addReadonlyVariable("$CurrentLevel");
		// Each of these gets an empty string as its value and is marked read-only.
		addReadonlyVariable("$Verdict");
		addReadonlyVariable("$ProtocolFileName");
		addReadonlyVariable("$ProtocolFullPath");
		addReadonlyVariable("$TestCaseSetDescription");
		addReadonlyVariable("$TestCaseSetExecComment");
		addReadonlyVariable("$TestCaseSetID");
		addReadonlyVariable("$TestCaseSetName");
		addReadonlyVariable("$TestCaseSetNumbering");
		addReadonlyVariable("$TestCaseSetPath");
		addReadonlyVariable("$TestCaseSetUID");
		addReadonlyVariable("$TestCaseSpecComment");
		addReadonlyVariable("$TestCaseExecComment");
		addReadonlyVariable("$TestCaseID");
		addReadonlyVariable("$TestCaseUID");
		addReadonlyVariable("$InteractionDescription");
		addReadonlyVariable("$InteractionID");
		addReadonlyVariable("$InteractionPath");
		addReadonlyVariable("$InteractionSequencePhase");
		addReadonlyVariable("$InteractionType");
		addReadonlyVariable("$InteractionUID");
		addReadonlyVariable("$InteractionAdvancedContentPath");
		addReadonlyVariable("$InteractionExternalIdentifier");
		addReadonlyVariable("$CallSequence");
		addReadonlyVariable("$CallSequenceDepth");
		addReadonlyVariable("$LongCallSequence");
		addReadonlyVariable("$DataTypeName");
		addReadonlyVariable("$DataTypePath");
		addReadonlyVariable("$ParameterUID");
		addReadonlyVariable("$ParameterType");
		addReadonlyVariable("$PositionID");
		addReadonlyVariable("$TestCycleName");
		addReadonlyVariable("$TestObjectVersionName");
		addReadonlyVariable("$TestProjectName");

		// read-only variables with default values
		addVariable("$TestCaseSetCount", "0", true);
		// The three-argument overload passes a null allowed list.
		addVariable("$TestCaseSetNumber", "0", true);
		addVariable("$TestCaseCount", "0", true);
		addVariable("$TestCaseNumber", "0", true);
		addVariable("$InteractionCount", "0", true);
		addVariable("$InteractionNumber", "0", true);
		addVariable("$ListSeparator", "|", true);
		addVariable("$AttachmentSize", "10000000", true);
		addVariable("$AttachExisting", "Error", false, Arrays.asList("Error", "UseExisting", "UseNew"));
	}

	private boolean addReadonlyVariable(String name) {
		return addVariable(name, true);
	}

	/**
	 * An empty name is rejected with false; a name already present is overwritten, because put
	 * replaces the old entry.
	 */
	private boolean addVariable(String name, String value, boolean readOnly, List<String> allowedValues) {
		if ("".equals(name)) {
			return false;
		}
		ItepVariable itepVar = new ItepVariable(value, readOnly, allowedValues);
		itepVars.put(name, itepVar);
		return true;
	}

	private boolean addVariable(String name, String value, boolean readOnly, boolean onlyBoolAllowed) {
		if ("".equals(name)) {
			return false;
		}
		ItepVariable itepVar = new ItepVariable(value, readOnly, onlyBoolAllowed);
		itepVars.put(name, itepVar);
		return true;
	}

	private boolean addVariable(String name, String value, boolean readOnly) {
		return addVariable(name, value, readOnly, null);
	}

	private boolean addVariable(String name, boolean readOnly) {
		return addVariable(name, "", readOnly);
	}

	private boolean addVariable(String name, String value) {
		return addVariable(name, value, false);
	}

	public boolean hasVariable(String name) {
		return itepVars.containsKey(name);
	}

	/**
	 * The name must exist: get returns null for an unknown key, and calling getValue on it throws
	 * a NullPointerException, so check with hasVariable first.
	 */
	public String getValue(String name) {
		return itepVars.get(name).getValue();
	}

	private void setValue(String name, String value) {
		itepVars.get(name).setValue(value);
	}

	/**
	 * Unknown names report false instead of throwing, unlike getValue.
	 */
	public boolean isReadOnly(String name) {
		if (itepVars.get(name) == null) {
			return false;
		}
		return itepVars.get(name).isReadOnly();
	}

	/**
	 * Returns ITEP_E_NOTFOUND for an empty name. For a known name it returns ITEP_E_UNEXPECTED on
	 * a rejected value and leaves the old value in place; otherwise it stores the value exactly as
	 * given, not lowercased. A null name or value throws here.
	 */
	public ItepConstant setVariable(String name, String value) {
		if (name.isEmpty()) {
			return ItepConstant.ITEP_E_NOTFOUND;
		}
		if (hasVariable(name)) {
			if (itepVars.get(name).expectsSpecialValue()) {
				List<String> allowedValues = itepVars.get(name).getAllowedValues();
				if (!allowedValues.contains(value.toLowerCase(Locale.ENGLISH))) {
					return ItepConstant.ITEP_E_UNEXPECTED;
				}
			} else if (itepVars.get(name).isOnlyBoolAllowed()) {
				// A new ItepVariable is made only to reach its mappedBooleans table; the value
				// counts as valid if its lowercase form is a key there.
				ItepVariable iVar = new ItepVariable();
				if (!iVar.mappedBooleans.containsKey(value.toLowerCase(Locale.ENGLISH))) {
					return ItepConstant.ITEP_E_UNEXPECTED;
				}
			}
			setValue(name, value);
		} else {
			// An unknown name is added as a writable variable and the call still returns ITEP_OK.
			addVariable(name, value);
		}
		return ItepConstant.ITEP_OK;
	}

	/**
	 * Clears the table before reloading, so variables added through setVariable are dropped and
	 * every default is restored.
	 */
	public void reset() {
		itepVars.clear();
		loadDefaultVariables();
	}

}
