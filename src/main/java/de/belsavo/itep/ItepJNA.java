/*
 * Exposes the inherited Itep operations as flat calls that return an int status code, a boolean,
 * or an Object array whose first element is always the status code as a string. Each public
 * wrapper calls startDebugTimer, runs the inherited operation, hands the code, the operation name,
 * its inputs and its output to internalLog, and then converts the typed result. The private static
 * helpers do that conversion: they copy result fields in a fixed order and join list fields into
 * single delimited strings. The constructor may redirect the user.home system property before any
 * wrapper runs.
 */
package de.belsavo.itep;

import de.belsavo.itep.result.GetAdvancedContentResult;
import de.belsavo.itep.result.GetConditionDescriptionResult;
import de.belsavo.itep.result.GetConditionResult;
import de.belsavo.itep.result.GetEncodingResult;
import de.belsavo.itep.result.GetListEntryResult;
import de.belsavo.itep.result.GetListLengthResult;
import de.belsavo.itep.result.GetNextCommandResult;
import de.belsavo.itep.result.GetOpenInteractionsList;
import de.belsavo.itep.result.GetParameterResult;
import de.belsavo.itep.result.GetReferenceListResult;
import de.belsavo.itep.result.GetUDFListResult;
import de.belsavo.itep.result.GetUDFResult;
import de.belsavo.itep.result.GetVariableResult;
import de.belsavo.itep.result.InfoResult;
import de.belsavo.itep.result.ManageExecutionTimeResult;
import de.belsavo.itep.resultimpl.ManageExecutionTimeResultImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Status-only operations return the int code directly, data-returning operations return Object
 * arrays built by the helpers below, and the two has-started checks return a boolean, so a caller
 * must know which shape each itep method uses.
 */
public class ItepJNA extends Itep {
    /**
     * Name of the environment variable read by the constructor; when it is set and non-empty, its
     * value replaces the user.home system property for this JVM.
     */
    public static final String ITEPUSERHOME_ENVIRONMENTVARIABLE = "ITEPUSERHOME";

    /**
     * Maps ITEP_C_TRUE to "TRUE" and ITEP_C_FALSE to "FALSE". Any other constant yields the empty
     * string, and a null state throws NullPointerException at the equals call.
     */
    private static String getStateTitle(ItepConstant condState) {
        String retVal = "";
        if (condState.equals(ItepConstant.ITEP_C_TRUE))
            retVal = "TRUE";
        else if (condState.equals(ItepConstant.ITEP_C_FALSE))
            retVal = "FALSE";
        return retVal;
    }

    private static Object[] getConditionResultObject(GetConditionResult result) {
        // Layout is [code, name, state title], for example a result number of 5 with TRUE state
        // becomes {"5", name, "TRUE"}; the state goes through getStateTitle rather than the
        // constant's own name.
        return new Object[]{String.valueOf(result.getResult().number), result.getName(), getStateTitle(result.getState())};
    }

    private static Object[] getConditionDescriptionResultObject(GetConditionDescriptionResult result) {
        // Two-element layout: the code string followed by the condition description text.
        return new Object[]{String.valueOf(result.getResult().number), result.getDescription()};
    }

    private static Object[] getEncodingResultObject(GetEncodingResult result) {
        return new Object[]{String.valueOf(result.getResult().number), result.getValue()};
    }

    private static Object[] getExecutionTimeResultObject(ManageExecutionTimeResult result) {
        // The execution time is converted by milliSeconds2TimeString for the returned array, while
        // the wrappers log the unconverted value from getExecutionTime.
        return new Object[]{String.valueOf(result.getResult().number), ManageExecutionTimeResultImpl.milliSeconds2TimeString(result.getExecutionTime())};
    }

    private static Object[] getParameterResultObject(GetParameterResult result) {
        // Five-element layout: code, name, value, nameFromTE, value type;
        // getParameterWithNameResultObject is the same without the name.
        return new Object[]{String.valueOf(result.getResult().number), result.getName(), result.getValue(), result.getNameFromTE(), result.getValueType()};
    }

    private static Object[] getNextCommandResultObject(GetNextCommandResult result) {
        // Each of the three lists is joined on its own by mkString, so the i-th "|"-separated
        // segment of each string comes from the i-th element of its list.
        return new Object[]{String.valueOf(result.getResult().number), result.getCommand(), mkString(result.getParameterNames()), mkString(result.getParameterValues()), mkString(result.getParameterValueTypes())};
    }

    /**
     * Joins items with "|" and no leading or trailing separator, e.g. ["a","b","c"] gives "a|b|c".
     * An empty list gives "", a null element is appended as "null", and an item that itself
     * contains "|" cannot be separated again by splitting.
     */
    private static String mkString(List<String> items) {
        final StringBuilder buffer = new StringBuilder("");
        for (int idx = 0; idx < items.size(); idx++) {
            if (idx != 0)
                buffer.append("|");
            buffer.append(items.get(idx));
        }
        return buffer.toString();
    }

    private static Object[] getOpenInteractionsResultObject(GetOpenInteractionsList result) {
        // Same "|" join as mkString, written inline over the open interaction list; an empty list
        // gives an empty second element.
        StringBuilder openIAsSB = new StringBuilder("");
        for (int nameIndex = 0; nameIndex < result.getOpenInteractions().size(); nameIndex++) {
            if (nameIndex > 0) openIAsSB.append('|');
            openIAsSB.append(result.getOpenInteractions().get(nameIndex));
        }
        return new Object[]{String.valueOf(result.getResult().number), openIAsSB.toString()};
    }

    private static Object[] getParameterWithNameResultObject(GetParameterResult result) {
        // Omits the name because itepGetParameter already receives it from the caller; layout is
        // code, value, nameFromTE, value type.
        return new Object[]{String.valueOf(result.getResult().number), result.getValue(), result.getNameFromTE(), result.getValueType()};
    }

    private static Object[] getAdvancedContentResultObject(GetAdvancedContentResult result) {
        // Three-element layout: code, external identifier, advanced content path.
        return new Object[]{String.valueOf(result.getResult().number), result.getExternalIdentifier(), result.getAdvancedContentPath()};
    }

    private static Object[] getReferenceNameResultObject(GetReferenceListResult result) {
        // Reference fields are joined with "," rather than the "|" used by mkString, e.g. names
        // ["x","y"] become "x,y"; the three lists are joined independently and no length check
        // ties them together.
        StringBuffer referenceNamesSB = new StringBuffer("");
        for (int nameIndex = 0; nameIndex < result.getReferenceNames().size(); nameIndex++) {
            if (nameIndex > 0) referenceNamesSB.append(',');
            referenceNamesSB.append(result.getReferenceNames().get(nameIndex));
        }
        StringBuffer referencePathsSB = new StringBuffer("");
        for (int nameIndex = 0; nameIndex < result.getReferencePaths().size(); nameIndex++) {
            if (nameIndex > 0) referencePathsSB.append(',');
            referencePathsSB.append(result.getReferencePaths().get(nameIndex));
        }
        StringBuffer referenceTypesSB = new StringBuffer("");
        for (int nameIndex = 0; nameIndex < result.getReferenceTypes().size(); nameIndex++) {
            if (nameIndex > 0) referenceTypesSB.append(',');
            referenceTypesSB.append(result.getReferenceTypes().get(nameIndex));
        }

        // Four-element layout: code, joined names, joined paths, joined types.
        return new Object[]{String.valueOf(result.getResult().number), referenceNamesSB.toString(), referencePathsSB.toString(), referenceTypesSB.toString()};
    }

    private static Object[] getUDFResultObject(GetUDFResult result) {
        return new Object[]{String.valueOf(result.getResult().number), result.getValue()};
    }

    private static Object[] getUDFListResultObject(GetUDFListResult result) {
        // UDF names are joined with ",", so an empty list gives an empty string after the code.
        StringBuffer udfNamesSB = new StringBuffer("");
        for (int nameIndex = 0; nameIndex < result.getUDFNames().size(); nameIndex++) {
            if (nameIndex > 0) udfNamesSB.append(',');
            udfNamesSB.append(result.getUDFNames().get(nameIndex));
        }
        return new Object[]{String.valueOf(result.getResult().number), udfNamesSB.toString()};
    }

    private static Object[] getVariableResultObject(GetVariableResult result) {
        return new Object[]{String.valueOf(result.getResult().number), result.getValue()};
    }

    private static Object[] getInfoResultObject(InfoResult result) {
        return new Object[]{String.valueOf(result.getResult().number), result.getInfo()};
    }

    private static Object[] getListEntryResultObject(GetListEntryResult result) {
        return new Object[]{String.valueOf(result.getResult().number), result.getEntry()};
    }

    /**
     * A null dllVersion keeps the inherited itepDllVersion value; any non-null string, including
     * an empty one, replaces it.
     */
    public ItepJNA(String dllVersion) {
        // The variable must be both present and non-empty before user.home is overwritten, so an
        // empty variable leaves the JVM default in place.
        if (System.getenv(ITEPUSERHOME_ENVIRONMENTVARIABLE) != null && !System.getenv(ITEPUSERHOME_ENVIRONMENTVARIABLE).isEmpty()) {
            System.setProperty("user.home", System.getenv(ITEPUSERHOME_ENVIRONMENTVARIABLE));
        }
        if (dllVersion != null)
            itepDllVersion = dllVersion;

    }

    public int itepAppendExecutionTime(String scope, String time) {
        // startDebugTimer is called before the inherited operation and internalLog after it; every
        // wrapper except itepShutdown follows this order.
        startDebugTimer();
        // The inherited call returns a constant whose number field is the integer code handed back
        // to the caller.
        final int result = appendExecutionTime(scope, time).number;
        // Several inputs are logged as one bracketed, semicolon-separated string, here
        // "[scope;time]".
        internalLog(result, "appendExecutionTime", "[" + scope + ";" + time + "]", "");
        return result;
    }

    /**
     * Validates and truncates the log file before enabling it. An empty name returns
     * ITEP_E_NOLOGFILE, while a null name throws NullPointerException at isEmpty.
     */
    public int itepDebugLog(String filename) {
        if (filename.isEmpty())
            return ItepConstant.ITEP_E_NOLOGFILE.number;
        final File debugLog = new File(filename);
        FileWriter debugFileWriter = null;
        try {
            // FileWriter on a File opens it for overwrite, so writing the empty string creates the
            // file or empties an existing one and proves it is writable.
            debugFileWriter = new FileWriter(debugLog);
            debugFileWriter.write("");
            debugFileWriter.flush();
        } catch (IOException e) {
            // An open or write failure is reported through LOGGER and returns ITEP_E_FILE, so
            // setupDebugLog is never reached.
            LOGGER.severe(e.getMessage());
            return ItepConstant.ITEP_E_FILE.number;
        } finally {
            try {
                if (debugFileWriter != null)
                    debugFileWriter.close();
            } catch (IOException e) {
                // Returning from finally means a failed close also yields ITEP_E_FILE and skips
                // setupDebugLog, even when the write succeeded.
                return ItepConstant.ITEP_E_FILE.number;
            }
        }
        // Reached only after the file was written and closed without an IOException.
        setupDebugLog(filename);
        return ItepConstant.ITEP_OK.number;
    }

    public int itepExitParallel() {
        startDebugTimer();
        final int result = exitParallel().number;
        internalLog(result, "exitParallel", "", "");
        return result;
    }

    public Object[] itepGetEncoding(String type) {
        startDebugTimer();
        final GetEncodingResult result = getEncoding(type);
        // The single input is logged without brackets, and the encoding value is the logged
        // output.
        internalLog(result.getResult().number, "getEncoding", type, result.getValue());
        return getEncodingResultObject(result);
    }

    public Object[] itepGetExecutionTime(String scope) {
        startDebugTimer();
        final ManageExecutionTimeResult result = getExecutionTime(scope);
        // The logged output is the raw execution time, while the returned array holds the
        // formatted string.
        internalLog(result.getResult().number, "getExecutionTime", scope, result.getExecutionTime());
        return getExecutionTimeResultObject(result);
    }

    public Object[] itepGetFirstGlobalPostCondition() {
        startDebugTimer();
        final GetConditionResult result = getFirstGlobalPostCondition();
        // The log shows the state's name(), while the returned array uses getStateTitle, so a
        // state other than TRUE or FALSE shows its constant name in the log but an empty string to
        // the caller.
        internalLog(result.getResult().number, "getFirstGlobalPostCondition", "", "[" + result.getName() + ";" + result.getState().name() + "]");
        return getConditionResultObject(result);
    }

    public Object[] itepGetFirstGlobalPreCondition() {
        startDebugTimer();
        final GetConditionResult result = getFirstGlobalPreCondition();
        internalLog(result.getResult().number, "getFirstGlobalPreCondition", "", "[" + result.getName() + ";" + result.getState().name() + "]");
        return getConditionResultObject(result);
    }

    public Object[] itepGetFirstParameter() {
        startDebugTimer();
        final GetParameterResult result = getFirstParameter();
        internalLog(result.getResult().number, "getFirstParameter", "", "[" + result.getName() + ";" + result.getValue() + ";" + result.getNameFromTE() + ";" + result.getValueType() + "]");
        return getParameterResultObject(result);
    }

    public Object[] itepGetFirstPostCondition() {
        startDebugTimer();
        final GetConditionResult result = getFirstPostCondition();
        internalLog(result.getResult().number, "getFirstPostCondition", "", "[" + result.getName() + ";" + result.getState().name() + "]");
        return getConditionResultObject(result);
    }

    public Object[] itepGetFirstPreCondition() {
        startDebugTimer();
        final GetConditionResult result = getFirstPreCondition();
        internalLog(result.getResult().number, "getFirstPreCondition", "", "[" + result.getName() + ";" + result.getState().name() + "]");
        return getConditionResultObject(result);
    }

    public Object[] itepGetConditionDescription(String name) {
        startDebugTimer();
        final GetConditionDescriptionResult result = getConditionDescription(name);
        // Only the description is logged, in brackets; the input column is left empty.
        internalLog(result.getResult().number, "getConditionDescription", "", "[" + result.getDescription() + "]");
        return getConditionDescriptionResultObject(result);
    }

    public Object[] itepGetNextCommand() {
        startDebugTimer();
        final GetNextCommandResult gncResult = getNextCommand();
        // The lists are logged with List.toString, for example "[a, b]", whereas the returned
        // array carries them "|"-joined; the command text itself is not logged.
        internalLog(gncResult.getResult().number, "getNextCommand", "", "[" + gncResult.getParameterNames().toString() + ";" + gncResult.getParameterValues().toString() + ";" + gncResult.getParameterValueTypes().toString() + "]");
        return getNextCommandResultObject(gncResult);
    }

    public Object[] itepGetNextCommandAtPosition(String position) {
        startDebugTimer();
        final GetNextCommandResult gncResult = getNextCommandAtPosition(position);
        // The same as itepGetNextCommand except that the position string is forwarded and logged
        // as input.
        internalLog(gncResult.getResult().number, "getNextCommandAtPosition", position, "[" + gncResult.getParameterNames().toString() + ";" + gncResult.getParameterValues().toString() + ";" + gncResult.getParameterValueTypes().toString() + "]");
        return getNextCommandResultObject(gncResult);
    }

    public Object[] itepGetNextGlobalPostCondition() {
        startDebugTimer();
        final GetConditionResult result = getNextGlobalPostCondition();
        internalLog(result.getResult().number, "getNextGlobalPostCondition", "", "[" + result.getName() + ";" + result.getState().name() + "]");
        return getConditionResultObject(result);
    }

    public Object[] itepGetNextGlobalPreCondition() {
        startDebugTimer();
        final GetConditionResult result = getNextGlobalPreCondition();
        internalLog(result.getResult().number, "getNextGlobalPreCondition", "", "[" + result.getName() + ";" + result.getState().name() + "]");
        return getConditionResultObject(result);
    }

    public Object[] itepGetNextParameter() {
        startDebugTimer();
        final GetParameterResult result = getNextParameter();
        internalLog(result.getResult().number, "getNextParameter", "", "[" + result.getName() + ";" + result.getValue() + ";" + result.getNameFromTE() + ";" + result.getValueType() + "]");
        return getParameterResultObject(result);
    }

    public Object[] itepGetNextPostCondition() {
        startDebugTimer();
        final GetConditionResult result = getNextPostCondition();
        internalLog(result.getResult().number, "getNextPostCondition", "", "[" + result.getName() + ";" + result.getState().name() + "]");
        return getConditionResultObject(result);
    }

    public Object[] itepGetNextPreCondition() {
        startDebugTimer();
        final GetConditionResult result = getNextPreCondition();
        internalLog(result.getResult().number, "getNextPreCondition", "", "[" + result.getName() + ";" + result.getState().name() + "]");
        return getConditionResultObject(result);
    }

    public Object[] itepGetOpenInteractionsList() {
        startDebugTimer();
        final GetOpenInteractionsList result = getOpenInteractionsList();
        // The interaction list is logged in List.toString form and returned "|"-joined.
        internalLog(result.getResult().number, "getOpenInteractionsList", "", result.getOpenInteractions().toString());
        return getOpenInteractionsResultObject(result);
    }

    public Object[] itepGetParameter(String name) {
        startDebugTimer();
        final GetParameterResult result = getParameter(name);
        internalLog(result.getResult().number, "getParameter", name, "[" + result.getValue() + ";" + result.getNameFromTE() + ";" + result.getValueType() + "]");
        // Uses the four-element array without the name, since the caller already supplied it.
        return getParameterWithNameResultObject(result);
    }

    public Object[] itepGetReferenceList(String testphase) {
        startDebugTimer();
        final GetReferenceListResult result = getReferenceList(testphase);
        // Only the reference names are logged; paths and types appear only in the returned array.
        internalLog(result.getResult().number, "getReferenceList", testphase, result.getReferenceNames().toString());
        return getReferenceNameResultObject(result);
    }

    public Object[] itepGetAdvancedContent() {
        startDebugTimer();
        final GetAdvancedContentResult result = getAdvancedContent();
        internalLog(result.getResult().number, "getAdvancedContent", "", "[" + result.getExternalIdentifier() + ";" + result.getAdvancedContentPath() + "]");
        return getAdvancedContentResultObject(result);
    }

    public int itepSetTestCaseComment(String comment) {
        startDebugTimer();
        final int result = setTestCaseComment(comment).number;
        internalLog(result, "setTestCaseComment", "[" + comment + "]", "");
        return result;
    }

    public int itepSetTestCaseSetComment(String comment) {
        startDebugTimer();
        final int result = setTestCaseSetComment(comment).number;
        internalLog(result, "setTestCaseSetComment", "[" + comment + "]", "");
        return result;
    }

    public Object[] itepGetUDF(String name, String location) {
        startDebugTimer();
        final GetUDFResult result = getUDF(name, location);
        internalLog(result.getResult().number, "getUDF", "[" + name + ";" + location + "]", result.getValue());
        return getUDFResultObject(result);
    }

    public Object[] itepGetUDFList(String location) {
        startDebugTimer();
        final GetUDFListResult result = getUDFList(location);
        // The names are logged in List.toString form but returned comma-joined.
        internalLog(result.getResult().number, "getUDFList", location, result.getUDFNames().toString());
        return getUDFListResultObject(result);
    }

    public Object[] itepGetVariable(String name) {
        startDebugTimer();
        final GetVariableResult result = getVariable(name);
        internalLog(result.getResult().number, "getVariable", name, "[" + result.getValue() + "]");
        return getVariableResultObject(result);
    }

    public Object[] itepInfo() {
        startDebugTimer();
        final InfoResult result = info();
        // The info text is not logged; only the code reaches internalLog.
        internalLog(result.getResult().number, "info", "", "");
        return getInfoResultObject(result);
    }

    public int itepInit(String xmlFullReportPath, String protocolFilePath) {
        startDebugTimer();
        final int result = init(xmlFullReportPath, protocolFilePath).number;
        internalLog(result, "init", "[" + xmlFullReportPath + ";" + protocolFilePath + "]", "");
        return result;
    }

    public int itepLog(int res, String shortText, String longText, String expected, String actual) {
        startDebugTimer();
        final int result = log(res, shortText, longText, expected, actual).number;
        // All five inputs, including the integer res, are logged as one bracketed string; the
        // returned value is the operation's own code, not res.
        internalLog(result, "log", "[" + res + ";" + shortText + ";" + longText + ";" + expected + ";" + actual + "]", "");
        return result;
    }

    public Object[] itepManageExecutionTime(String mode, String scope, String time) {
        startDebugTimer();
        final ManageExecutionTimeResult result = manageExecutionTime(mode, scope, time);
        // The raw execution time is the logged output, and the caller receives the formatted
        // string from getExecutionTimeResultObject.
        internalLog(result.getResult().number, "manageExecutionTime", "[" + mode + ";" + scope + ";" + time + "]", result.getExecutionTime());
        return getExecutionTimeResultObject(result);
    }

    public int itepAddAttachment(String filename) {
        startDebugTimer();
        final int result = addAttachment(filename).number;
        internalLog(result, "addAttachment", filename, "");
        return result;
    }

    public int itepAddReference(String filename) {
        startDebugTimer();
        final int result = addReference(filename).number;
        internalLog(result, "addReference", filename, "");
        return result;
    }

    public int itepReset() {
        startDebugTimer();
        final int result = reset().number;
        internalLog(result, "reset", "", "");
        return result;
    }

    public int itepSendExtendedReturnCode(int returnCode, int minorFailBehavior, int minorErrorLevel, int minorFailBehaviorMode) {
        startDebugTimer();
        final int result = sendExtendedReturnCode(returnCode, minorFailBehavior, minorErrorLevel, minorFailBehaviorMode).number;
        // The four integer arguments are logged in call order inside brackets.
        internalLog(result, "sendExtendedReturnCode", "[" + returnCode + ";" + minorFailBehavior + ";" + minorErrorLevel + ";" + minorFailBehaviorMode + "]", "");
        return result;
    }

    public int itepSendReturnCode(int returnCode) {
        startDebugTimer();
        final int result = sendReturnCode(returnCode).number;
        internalLog(result, "sendReturnCode", String.valueOf(returnCode), "");
        return result;
    }

    public int itepSendReturnCodeAtPosition(String position, int returnCode) {
        startDebugTimer();
        final int result = sendReturnCodeAtPosition(position, returnCode).number;
        internalLog(result, "sendReturnCodeAtPosition", "[" + position + ";" + returnCode + "]", "");
        return result;
    }

    public int itepSetExecComment(String comment) {
        startDebugTimer();
        final int result = setExecComment(comment).number;
        internalLog(result, "setExecComment", comment, "");
        return result;
    }

    public int itepAppendExecComment(String comment) {
        startDebugTimer();
        final int result = appendExecComment(comment).number;
        internalLog(result, "appendExecComment", comment, "");
        return result;
    }

    public int itepSetEncoding(String type, String encoding) {
        startDebugTimer();
        final int result = setEncoding(type, encoding).number;
        internalLog(result, "setEncoding", "[" + type + ";" + encoding + "]", "");
        return result;
    }

    public int itepSetExecutionTime(String scope, String time) {
        startDebugTimer();
        final int result = setExecutionTime(scope, time).number;
        internalLog(result, "setExecutionTime", "[" + scope + ";" + time + "]", "");
        return result;
    }

    public int itepSetGlobalPostCondition(String condName, int condValue) {
        startDebugTimer();
        final int result = setGlobalPostCondition(condName, condValue).number;
        internalLog(result, "setGlobalPostCondition", "[" + condName + ";" + condValue + "]", "");
        return result;
    }

    public int itepSetGlobalPreCondition(String condName, int condValue) {
        startDebugTimer();
        final int result = setGlobalPreCondition(condName, condValue).number;
        internalLog(result, "setGlobalPreCondition", "[" + condName + ";" + condValue + "]", "");
        return result;
    }

    public int itepSetParameter(String name, String value, String nameFromTE) {
        startDebugTimer();
        final int result = setParameter(name, value, nameFromTE).number;
        internalLog(result, "setParameter", "[" + name + ";" + value + ";" + nameFromTE + "]", "");
        return result;
    }

    public int itepSetPostCondition(String condName, int condValue) {
        startDebugTimer();
        final int result = setPostCondition(condName, condValue).number;
        internalLog(result, "setPostCondition", "[" + condName + ";" + condValue + "]", "");
        return result;
    }

    public int itepSetPreCondition(String condName, int condValue) {
        startDebugTimer();
        final int result = setPreCondition(condName, condValue).number;
        internalLog(result, "setPreCondition", "[" + condName + ";" + condValue + "]", "");
        return result;
    }

    public int itepSetUDF(String name, String value) {
        startDebugTimer();
        final int result = setUDF(name, value).number;
        internalLog(result, "setUDF", "[" + name + ";" + value + "]", "");
        return result;
    }

    public int itepSetVariable(String name, String value) {
        startDebugTimer();
        final int result = setVariable(name, value).number;
        internalLog(result, "setVariable", "[" + name + ";" + value + "]", "");
        return result;
    }

    /**
     * Unlike the other wrappers, this one starts the timer but makes no internalLog call.
     */
    public int itepShutdown() {
        startDebugTimer();
        return shutdown().number;
    }

    public int itepStartParallel() {
        startDebugTimer();
        final int result = startParallel().number;
        internalLog(result, "startParallel", "", "");
        return result;
    }

    public int itepStopParallel(int returnCode) {
        startDebugTimer();
        final int result = stopParallel(returnCode).number;
        internalLog(result, "stopParallel", String.valueOf(returnCode), "");
        // The return code argument is logged as its decimal string.
        return result;
    }

    public int itepLoadTestCaseSet(int tcIndex) {
        startDebugTimer();
        final int result = loadTestCaseSet(tcIndex).number;
        internalLog(result, "loadTestCaseSet", String.valueOf(tcIndex), "");
        return result;
    }

    /**
     * Two-element layout: code and entry; the position is logged alongside the list name.
     */
    public Object[] itepGetListEntry(String listName, int position) {
        startDebugTimer();
        final GetListEntryResult gleResult = getListEntry(listName, position);
        internalLog(gleResult.getResult().number, "getListEntry", "[" + listName + ";" + position + "]", "[" + gleResult.getEntry() + "]");
        return getListEntryResultObject(gleResult);
    }

    /**
     * Returns the list length in place of the code when the status is ITEP_OK, otherwise the
     * status code. For example, OK with length 3 returns 3, and a failure returns that failure's
     * number.
     */
    public int itepGetListLength(String listName) {
        startDebugTimer();
        final GetListLengthResult gllResult = getListLength(listName);
        int result = gllResult.getResult().number;
        if (result == ItepConstant.ITEP_OK.number)
            result = gllResult.getLength();
        // The value passed as the log's code is the same possibly-replaced result, while getLength
        // is logged as output in every case.
        internalLog(result, "getListLength", "[" + listName + "]", "[" + gllResult.getLength() + "]");
        return result;
    }

    /**
     * The inherited check returns a plain boolean with no status, so ITEP_OK is logged as the
     * code.
     */
    public boolean itepHasStartedANewTestCase() {
        startDebugTimer();
        final boolean result = hasStartedANewTestCase();
        internalLog(ItepConstant.ITEP_OK.number, "hasStartedANewTestCase", "", String.valueOf(result));
        return result;
    }

    /**
     * Logs ITEP_OK as the code for the same reason as itepHasStartedANewTestCase, with the boolean
     * as output.
     */
    public boolean itepHasStartedANewTestCaseSet() {
        startDebugTimer();
        final boolean result = hasStartedANewTestCaseSet();
        internalLog(ItepConstant.ITEP_OK.number, "hasStartedANewTestCaseSet", "", String.valueOf(result));
        return result;
    }

}
