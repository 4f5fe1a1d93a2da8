/*
 * Holds the string literals used as metaword scopes and modes, enumeration codes, XML node names,
 * fixed values, and the names of $-prefixed variables and %-prefixed lists. Every field except
 * LOG_PROTOCOL is a compile-time constant, so javac copies its value into each class that uses it,
 * and changing a value means recompiling those classes too. LOG_PROTOCOL is read once, when the
 * class is initialised, from the system property "itep.logProtocol" and falls back to "normal".
 * Later changes to that property have no effect, and the value is not checked against the two
 * names in its comment.
 */
package de.belsavo.itep;

/**
 * This class holds the strings typically used in Itep.
 * !!! It is crucial that this class does not reference any other (ITEP) class !!!
 */
public class ItepStringConstants {

    /** Externals: Metaword scopes */
    public final static String MET_SCOPE_INTERACTION = "Interaction";
    /**
     * MET_SCOPE_INTERACTION has the same text as VAL_INTERACTION, so a string comparison cannot
     * tell which of the two was meant. It differs only in case from XML_INTERACTION
     * ("interaction").
     */
    public final static String MET_SCOPE_TEST_CASE = "TestCase";
    /** Externals: Metaword modes */
    public final static String MET_MODE_GET = "get";
    /**
     * The modes are lower case and String.equals is case-sensitive, so "Get" or "SET" would not
     * match any of them.
     */
    public final static String MET_MODE_SET = "set";
    public final static String MET_MODE_APPEND = "append";
    public final static String MET_MODE_STATE = "state";
    /** Externals: Metaword autset state (1): Validation!!! */
    public final static String MET_STATE_AUTO = "auto";
    /**
     * These are already lower case, so ItepVariable.mapToLower leaves them as they are when they
     * are passed as allowed values.
     */
    public final static String MET_STATE_MANUAL = "manual";
    /** Externals: Enumeration $MinorErrorLevel (1): Validation!!! */
    public final static String MINOR_ERROR_LEVEL_STOP_TEST_CASE = "0";
    /**
     * The levels are the digit strings "0" to "4", not ints. To compare their order, parse them
     * first, for example with Integer.parseInt.
     */
    public final static String MINOR_ERROR_LEVEL_STOP_TEST_CASE_SET = "1";
    public final static String MINOR_ERROR_LEVEL_STOP_TEST = "2";
    public final static String MINOR_ERROR_LEVEL_CONTINUE = "3";
    public final static String MINOR_ERROR_LEVEL_GOTO_TEARDOWN = "4";
    /** Externals: Enumeration $MinorFailBehavior */
    public final static String MINOR_FAIL_BEHAVIOR_PASS = "0";
    /**
     * These reuse the digits "0" to "3" from the minor error levels. A value such as "2" does not
     * show which enumeration it belongs to; only where it was read from does.
     */
    public final static String MINOR_FAIL_BEHAVIOR_SKIP = "1";
    public final static String MINOR_FAIL_BEHAVIOR_CHECK = "2";
    public final static String MINOR_FAIL_BEHAVIOR_WARN = "3";
    /** Externals: Enumeration $MinorFailBehaviorMode */
    public final static String MINOR_FAIL_BEHAVIOR_MODE_STRICT = "0";
    /**
     * "0" and "1" are also keys in ItepVariable.mappedBooleans. If setValue("1") is called on a
     * variable that allows only booleans, the stored value becomes "true", not "1".
     */
    public final static String MINOR_FAIL_BEHAVIOR_MODE_ADAPTIVE = "1";
    /** Externals: Parameter use types (1): Validation!!! */
    public final static String PARAM_USE_TYPE_CBR = "0";
    /**
     * The use types run from "0" to "2", and PARAM_USE_TYPE_CBR_M takes the last code.
     */
    public final static String PARAM_USE_TYPE_CBV = "1";
    public final static String PARAM_USE_TYPE_CBR_M = "2";
    /** Externals: $ParameterType */
    public final static String PARAM_TYPE_CONSTANT_OR_GENERIC = "1";
    /**
     * The parameter types start at "1"; no constant here is "0".
     */
    public final static String PARAM_TYPE_PARAMETER = "2";
    /** Externals: %ExecUDFValues Types */
    public final static String UDF_TYPE_TEXTFIELD = "0";
    /**
     * The UDF types run from "0" to "2".
     */
    public final static String UDF_TYPE_LIST = "1";
    public final static String UDF_TYPE_CHECKBOX = "2";
    /** Externals: References Types */
    public final static String REF_TYPE_ATTACHMENT = "attachment";
    /**
     * REF_TYPE_ATTACHMENT and REF_TYPE_HYPERLINK have the same text as
     * VAL_PARAMETER_VALUE_TYPE_ATTACHMENT and VAL_PARAMETER_VALUE_TYPE_HYPERLINK.
     * REF_TYPE_REFERENCE ("reference") differs from VAL_PARAMETER_VALUE_TYPE_REFERENCE
     * ("filereference").
     */
    public final static String REF_TYPE_HYPERLINK = "hyperlink";
    public final static String REF_TYPE_REFERENCE = "reference";
    /** Externals: XML nodes */
    public final static String XML_ACTIONS_AND_REACTIONS = "actions-and-reactions";
    public final static String XML_ADVANCED_CONTENT = "advancedContent";
    public final static String XML_ADVANCED_CONTENT_PATH = "content";
    public final static String XML_COMMENT = "comment";
    public final static String XML_HTML_COMMENT = "html-comment";
    public final static String XML_CONFIRMED = "confirmed";
    public final static String XML_DATA_AND_PARAMETER = "data-and-parameter";
    public final static String XML_DATATYPE = "datatype";
    public final static String XML_DESCRIPTION = "description";
    public final static String XML_DURATION = "duration";
    public final static String XML_EXEC_UDFS = "exec-udfs";
    public final static String XML_EXEC_VERDICT = "exec-verdict";
    public final static String XML_EXTERNAL_IDENTIFIER = "externalIdentifier";
    public final static String XML_FILTERED = "filtered";
    public final static String XML_ID = "id";
    public final static String XML_INDEX = "index";
    public final static String XML_INTERACTION = "interaction";
    public final static String XML_METAWORD_CALL = "metawordCall";
    /**
     * Unlike the hyphenated names around it, this value uses an underscore.
     */
    public final static String XML_METAWORD_CALL_ID = "call_id";
    public final static String XML_ITB_EXPORT_REPORT = "itb-export-report";
    public final static String XML_ITB_IMPORT_REPORT = "itb-import-report";
    public final static String XML_LABEL = "label";
    public final static String XML_LOGFILE = "logfile";
    public final static String XML_MUSTFIELD = "mustField";
    public final static String XML_NAME = "name";
    public final static String XML_NUMBERING = "numbering";
    public final static String XML_PARAMETERCOMBINATION = "parametercombination";
    /**
     * This is written out as its own literal rather than built from XML_PARAMETERCOMBINATION, so
     * renaming one does not change the other.
     */
    public final static String XML_PARAMETERCOMBINATION_FILTERED = "parametercombination-filtered";
    public final static String XML_PARAMETER = "parameter";
    public final static String XML_PARENT_VALUE = "parent-value";
    public final static String XML_PATH = "path";
    public final static String XML_POSSIBLE_VALUE = "possibleValue";
    public final static String XML_POSTCONDITION = "postcondition";
    public final static String XML_PRECONDITION = "precondition";
    public final static String XML_PROTOCOL_EXTENDED = "protocol-extended";
    /**
     * XML_REFERENCE has the same text as REF_TYPE_REFERENCE, so a string seen alone can match
     * either constant.
     */
    public final static String XML_REFERENCE = "reference";
    public final static String XML_REMARK = "remark";
    public final static String XML_REPRESENTATIVE = "representative";
    public final static String XML_SOURCE = "source";
    public final static String XML_SPECIFICATION = "specification";
    public final static String XML_SPEC_COMMENT = "spec-comment";
    public final static String XML_SPEC_DESC = "spec-desc";
    public final static String XML_SPEC_REFERENCES = "spec-references";
    public final static String XML_SPEC_UDFS = "spec-udfs";
    public final static String XML_SPEC_KEYWORDS = "spec-keywords";
    public final static String XML_KEYWORD = "keyword";
    public final static String XML_PHASE = "phase";
    public final static String XML_STEP = "step";
    public final static String XML_TC_EXEC_PARAM_PROPERTIES = "tc-exec-param-properties";
    public final static String XML_TC_SPEC_CONDITIONS = "tc-spec-conditions";
    public final static String XML_IA_SPEC_CONDITIONS = "ia-spec-conditions";
    public final static String XML_TC_SPEC_PARAM_PROPERTIES = "tc-spec-param-properties";
    public final static String XML_TE_NAME = "te-name";
    public final static String XML_TEST_CASE = "test-case";
    public final static String XML_TIME = "time";
    public final static String XML_TIMER = "timer";
    public final static String XML_TYPE = "type";
    public final static String XML_VALUE = "value";
    public final static String XML_UID = "uid";
    /**
     * XML_USER_DEFINED_FIELD and XML_USER_DEFINED_FIELDS differ only by the trailing "s", so a
     * prefix test like startsWith(XML_USER_DEFINED_FIELD) also matches the plural.
     */
    public final static String XML_USER_DEFINED_FIELD = "UserDefinedField";
    public final static String XML_USER_DEFINED_FIELDS = "UserDefinedFields";
    public final static String XML_USE_TYPE = "useType";
    public final static String XML_VERDICT = "verdict";
    /** Externals: Values of variables or lists */
    public final static String VAL_ABORT = "Abort";
    /**
     * The three ATTACHEXISTING values are mixed case and share no common prefix in their text,
     * only in their constant names.
     */
    public final static String VAL_ATTACHEXISTING_ERROR = "Error";
    public final static String VAL_ATTACHEXISTING_USE_EXISTING = "UseExisting";
    public final static String VAL_ATTACHEXISTING_USE_NEW = "UseNew";
    /**
     * These values are upper case, while related text elsewhere, such as
     * ItepVariable.ITEP_VAR_TRUE ("true"), is lower case.
     */
    public final static String VAL_BLOCKED = "BLOCKED";
    public final static String VAL_FAIL = "FAIL";
    /**
     * For a boolean-only ItepVariable, setValue(VAL_FALSE) lowercases "FALSE" with Locale.ENGLISH
     * to "false", which mappedBooleans maps to ITEP_VAR_FALSE. The stored value therefore ends up
     * lower case.
     */
    public final static String VAL_FALSE = "FALSE";
    public final static String VAL_GOTO_TEARDOWN = "GotoTeardown";
    public final static String VAL_GOTO_TEARDOWN_IF_CHECK = "GotoTeardownIfCheck";
    public final static String VAL_GOTO_TEARDOWN_IF_FLOW = "GotoTeardownIfFlow";
    public final static String VAL_INTERACTION = "Interaction";
    /**
     * As with the GotoTeardown values above, the IfCheck and IfFlow variants each add a suffix to
     * the same base text. They are still separate literals, so each one must be changed on its
     * own.
     */
    public final static String VAL_NEXT_TOP = "NextTop";
    public final static String VAL_NEXT_TOP_IF_CHECK = "NextTopIfCheck";
    public final static String VAL_NEXT_TOP_IF_FLOW = "NextTopIfFlow";
    public final static String VAL_PASS = "PASS";
    public final static String VAL_SKIPPED = "SKIPPED";
    public final static String VAL_STOP = "Stop";
    /**
     * The constant name does not match its value "CHECK", so look up uses by the constant name
     * rather than by searching for the text.
     */
    public final static String VAL_TOVERIFY = "CHECK";
    /**
     * VAL_TRUE lowercases to "true", which is a key in ItepVariable.mappedBooleans, so a
     * boolean-only variable accepts it and stores ITEP_VAR_TRUE.
     */
    public final static String VAL_TRUE = "TRUE";
    public final static String VAL_UNDEFINED = "UNDEFINED";
    public final static String VAL_WARN = "WARN";
    public final static String VAL_SPEC = "spec";
    public final static String VAL_EXEC = "exec";
    public final static String VAL_PARAMETER_VALUE_TYPE_ATTACHMENT = "attachment";
    /**
     * The reference value type is "filereference", not "reference", so code that matches value
     * types against REF_TYPE_REFERENCE will not find it.
     */
    public final static String VAL_PARAMETER_VALUE_TYPE_REFERENCE = "filereference";
    public final static String VAL_PARAMETER_VALUE_TYPE_HYPERLINK = "hyperlink";
    public final static String VAL_PARAMETER_VALUE_TYPE_TEXT = "text";
    /** Externals: Variables */
    public final static String VAR_ATTACH_EXISTING = "$AttachExisting";
    /**
     * Every variable name starts with "$", which separates it from the list names below, which
     * start with "%".
     */
    public final static String VAR_ATTACHMENT_SIZE = "$AttachmentSize";
    /**
     * VAR_CALL_SEQUENCE and LIST_CALL_SEQUENCE share the text "CallSequence" and differ only in
     * their prefix. The same holds for LONG_CALL_SEQUENCE, so the prefix must be kept when
     * comparing.
     */
    public final static String VAR_CALL_SEQUENCE = "$CallSequence";
    public final static String VAR_CALL_SEQUENCE_DEPTH = "$CallSequenceDepth";
    public final static String VAR_CURRENT_LEVEL = "$CurrentLevel";
    public final static String VAR_DATA_TYPE_NAME = "$DataTypeName";
    public final static String VAR_DATA_TYPE_PATH = "$DataTypePath";
    public final static String VAR_EXECUTION_COMMENT = "$ExecutionComment";
    public final static String VAR_FAIL_BEHAVIOR = "$FailBehavior";
    /**
     * This is the only variable here whose prefix is "$_" instead of "$".
     */
    public final static String VAR_FILE_ENCODING = "$_FileEncoding";
    public final static String VAR_INTERACTION_COUNT = "$InteractionCount";
    public final static String VAR_INTERACTION_DESCRIPTION = "$InteractionDescription";
    public final static String VAR_INTERACTION_ID = "$InteractionID";
    public final static String VAR_INTERACTION_NUMBER = "$InteractionNumber";
    public final static String VAR_INTERACTION_PATH = "$InteractionPath";
    public final static String VAR_INTERACTION_SEQUENCE_PHASE = "$InteractionSequencePhase";
    public final static String VAR_INTERACTION_TYPE = "$InteractionType";
    public final static String VAR_INTERACTION_UID = "$InteractionUID";
    public final static String VAR_INTERACTION_ADVANCED_CONTENT_PATH = "$InteractionAdvancedContentPath";
    public final static String VAR_INTERACTION_EXTERNAL_IDENTIFIER = "$InteractionExternalIdentifier";
    public final static String VAR_LIST_SEPARATOR = "$ListSeparator";
    public final static String VAR_LONG_CALL_SEQUENCE = "$LongCallSequence";
    /**
     * The values expected here are the MINOR_ERROR_LEVEL digit strings, which appear under the
     * same enumeration name as this variable's text.
     */
    public final static String VAR_MINOR_ERROR_LEVEL = "$MinorErrorLevel";
    /**
     * The values expected here are the MINOR_FAIL_BEHAVIOR codes, and for the next variable the
     * MINOR_FAIL_BEHAVIOR_MODE codes. Both sets overlap with other digit enumerations.
     */
    public final static String VAR_MINOR_FAIL_BEHAVIOR = "$MinorFailBehavior";
    public final static String VAR_MINOR_FAIL_BEHAVIOR_MODE = "$MinorFailBehaviorMode";
    public final static String VAR_PARALLEL = "$Parallel";
    /**
     * The value named by this variable appears with the PARAM_TYPE constants, which use "1" and
     * "2".
     */
    public final static String VAR_PARAMETER_TYPE = "$ParameterType";
    public final static String VAR_PARAMETER_UID = "$ParameterUID";
    public final static String VAR_POSITION_ID = "$PositionID";
    public final static String VAR_PROTOCOL_FILE_NAME = "$ProtocolFileName";
    public final static String VAR_PROTOCOL_FULL_PATH = "$ProtocolFullPath";
    public final static String VAR_RUN_BEHAVIOR = "$RunBehavior";
    public final static String VAR_TEST_CASE_COUNT = "$TestCaseCount";
    public final static String VAR_TEST_CASE_EXEC_COMMENT = "$TestCaseExecComment";
    public final static String VAR_TEST_CASE_ID = "$TestCaseID";
    public final static String VAR_TEST_CASE_NUMBER = "$TestCaseNumber";
    public final static String VAR_TEST_CASE_SET_COUNT = "$TestCaseSetCount";
    public final static String VAR_TEST_CASE_SET_DESCRIPTION = "$TestCaseSetDescription";
    public final static String VAR_TEST_CASE_SET_EXEC_COMMENT = "$TestCaseSetExecComment";
    public final static String VAR_TEST_CASE_SET_ID = "$TestCaseSetID";
    public final static String VAR_TEST_CASE_SET_NAME = "$TestCaseSetName";
    public final static String VAR_TEST_CASE_SET_NUMBER = "$TestCaseSetNumber";
    public final static String VAR_TEST_CASE_SET_NUMBERING = "$TestCaseSetNumbering";
    public final static String VAR_TEST_CASE_SET_PATH = "$TestCaseSetPath";
    public final static String VAR_TEST_CASE_SET_UID = "$TestCaseSetUID";
    public final static String VAR_TEST_CASE_SPEC_COMMENT = "$TestCaseSpecComment";
    public final static String VAR_TEST_CASE_UID = "$TestCaseUID";
    public final static String VAR_TEST_CYCLE_NAME = "$TestCycleName";
    public final static String VAR_TEST_OBJECT_VERSION_NAME = "$TestObjectVersionName";
    public final static String VAR_TEST_PROJECT_NAME = "$TestProjectName";
    public final static String VAR_VERDICT = "$Verdict";
    /** Externals: Lists */
    public final static String LIST_CALL_SEQUENCE = "%CallSequence";
    /**
     * Every list name starts with "%", and several pair with a variable of the same base name.
     */
    public final static String LIST_CALL_SEQUENCE_DESCRIPTIONS = "%CallSequenceDescriptions";
    public final static String LIST_CALL_SEQUENCE_IDS = "%CallSequenceIDs";
    public final static String LIST_CALL_SEQUENCE_SPEC_COMMENTS = "%CallSequenceSpecComments";
    public final static String LIST_CALL_SEQUENCE_INTERACTION_TYPES = "%CallSequenceInteractionTypes";
    public final static String LIST_EXEC_UDF_NAMES = "%ExecUDFNames";
    /**
     * The UDF type codes above appear under this list's name in their grouping comment.
     */
    public final static String LIST_EXEC_UDF_VALUES = "%ExecUDFValues";
    public final static String LIST_LONG_CALL_SEQUENCE = "%LongCallSequence";
    public final static String LIST_PARAMETER_NAMES = "%ParameterNames";
    public final static String LIST_PARAMETER_VALUES = "%ParameterValues";
    public final static String LIST_PARAMETER_VALUE_TYPES = "%ParameterValueTypes";
    public final static String LIST_SPEC_UDF_NAMES = "%SpecUDFNames";
    public final static String LIST_SPEC_UDF_VALUES = "%SpecUDFValues";
    public final static String LIST_TEST_CASE_KEYWORDS = "%TestCaseKeywords";
    public final static String LIST_TEST_CASE_SET_IDS = "%TestCaseSetIDs";
    public final static String LIST_TEST_CASE_SET_KEYWORDS = "%TestCaseSetKeywords";
    public final static String LIST_TEST_CASE_SET_NAMES = "%TestCaseSetNames";
    public final static String LIST_TEST_CASE_SET_NUMBERINGS = "%TestCaseSetNumberings";
    public final static String LIST_TEST_CASE_SET_PATHS = "%TestCaseSetPaths";
    public final static String LIST_TEST_CASE_SET_UIDS = "%TestCaseSetUIDs";
    /**
     * The two default entries start with "%%". A startsWith("%") test therefore matches them as
     * well as the ordinary lists, so check for "%%" first when they must be told apart.
     */
    public final static String LIST_DEFAULT_VARIABLES = "%%Variables";
    /**
     * LIST_DEFAULT_LISTS and LIST_DEFAULT_VARIABLES are the only names here with a doubled prefix,
     * and both use "%" even though one refers to variables.
     */
    public final static String LIST_DEFAULT_LISTS = "%%Lists";

    /**
     * Externals: Log Protocol Type: normal or extended
     * Normal does not contain all internal logs while extended does contain almost all internal logs.
     */
    public final static String LOG_PROTOCOL = System.getProperty("itep.logProtocol", "normal");
}
