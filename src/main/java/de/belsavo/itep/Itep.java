/*
 * Drives a test run over the test case sets of an exported report or a workspace zip. init
 * prepares the workspace and protocols. getNextCommand hands out one interaction at a time, and
 * sendReturnCode turns a numeric code into a verdict that the next getNextCommand reacts to.
 * finishCurrentTestCaseSet rolls verdicts up into the set protocol and the main protocol. Every
 * public call shares the cursor fields (set, case and interaction indexes, current node), the
 * variables and the named string lists under one reentrant lock. Most calls need a successful init
 * first; shutdown writes everything back and clears the state.
 */
package de.belsavo.itep;

import de.belsavo.itbmta.app.SequencePhase;
import de.belsavo.itbmta.exception.MtaException;
import de.belsavo.itep.core.XMLHelpers;
import de.belsavo.itep.extern.ItepWorkSpace;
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
import de.belsavo.itep.resultimpl.GetAdvancedContentResultImpl;
import de.belsavo.itep.resultimpl.GetConditionDescriptionResultImpl;
import de.belsavo.itep.resultimpl.GetConditionResultImpl;
import de.belsavo.itep.resultimpl.GetEncodingResultImpl;
import de.belsavo.itep.resultimpl.GetListEntryResultImpl;
import de.belsavo.itep.resultimpl.GetListLengthResultImpl;
import de.belsavo.itep.resultimpl.GetNextCommandResultImpl;
import de.belsavo.itep.resultimpl.GetOpenInteractionsListResultImpl;
import de.belsavo.itep.resultimpl.GetParameterResultImpl;
import de.belsavo.itep.resultimpl.GetReferenceListResultImpl;
import de.belsavo.itep.resultimpl.GetUDFListResultImpl;
import de.belsavo.itep.resultimpl.GetUDFResultImpl;
import de.belsavo.itep.resultimpl.GetVariableResultImpl;
import de.belsavo.itep.resultimpl.InfoResultImpl;
import de.belsavo.itep.resultimpl.ManageExecutionTimeResultImpl;
import de.belsavo.util.HtmlUtils;
import de.belsavo.util.Precondition;
import de.belsavo.util.Suffix;
import de.belsavo.util.XMLUtils;
import de.belsavo.util.functional.Either;
import de.belsavo.util.functional.Option;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import scala.Tuple2;

public class Itep {

    /**
     * Compared with itepDllVersion by nativeLibraryVersionMismatch and reported by info; init
     * refuses to start when a non-empty native version differs from it.
     */
    static private final String ITEP_VERSION = "5.0";

    /**
     * Empty by default, and an empty value skips the version check in
     * nativeLibraryVersionMismatch; it is protected so that a subclass can fill it in before init.
     */
    protected String itepDllVersion = "";

    protected final static Logger LOGGER = Logger.getLogger(Itep.class.getName());

    /**
     * True from construction until the first getNextCommand. After that it is true only for a call
     * that loaded a test case set, either lazily or by moving past the end of the previous set.
     */
    private boolean newTestCaseSetStarted = true;

    /**
     * Cleared at the start of each getNextCommand and set again by loadInteraction when the
     * interaction belongs to a different test case than the one before; it also triggers the
     * filtered-test-case skip loop.
     */
    private boolean newTestCaseStarted = true;

    /** Stores the TestCaseSet IDs within a List. */
    private List<String> testCaseSets = null;

    /**
     * Stores the resulting verdicts of a TestCaseSets with the TestCaseSet ID as the key and overall result as the
     * value.
     */
    private Map<String, String> testCaseSetVerdicts = null;

    /**
     * The names of the current interaction's parameters in the form returned by
     * getItepParameterName, rebuilt by loadInteraction; getParameter and setParameter reject any
     * name that is not in it.
     */
    private List<String> parameterNames = null;

    /**
     * Holds the $-prefixed run variables; it is read and written by almost every method and
     * cleared by reset and shutdown.
     */
    private final ItepVariables variables;

    /**
     * The interaction last handed out. It is null before the first command, at the start of each
     * getNextCommand and after the end of the test; most interaction-level calls return
     * ITEP_E_NOIAEXECUTED while it is null.
     */
    private Node currentInteractionNode = null;

    /**
     * Stores referential CBR parameter values. Used so a confirmed RP is automatically inserted if parameter loaded.
     * Within each TestCase it is cleared and reloaded.
     */
    private Map<String, String> referentialParameters = null;

    /** Stores the {@link UniquePosition} of the {@link #referentialParameters} */
    private Map<String, UniquePosition> refParamPositions = null;

    /** Stores MANDATORY referential parameter names. */
    private List<String> mandatoryRefParameters = null;

    /**
     * Maps list names such as %CallSequence to their entries; resetItepStringLists replaces the
     * whole map, so references to an older map must not be kept.
     */
    private Map<String, ItepStringList> itepStringLists = null;

    /**
     * Set only at the very end of a successful initSynced and cleared by reset and shutdown;
     * nearly every public method checks it first.
     */
    private boolean isInit = false;

    /**
     * Set when the run runs out of interactions or sendReturnCode is called without a current
     * interaction; parameter calls then answer ITEP_E_END instead of NOIAEXECUTED.
     */
    private boolean endOfTest = false;

    // is true, if "loadTestCaseSet" has been called and forces a jump to the next position even if
    // sendReturnCode has not yet been called within the iTEP environment
    private boolean jumpedToNewPos = false;

    // stores the current position within the union of all Interactions of all TestCases of all TestCaseSets
    private int currentInteractionIndex = -1;

    /**
     * The ID of the test case that the current interaction belongs to, set from
     * automatedTestCaseSet when a set or an interaction is loaded.
     */
    private String currentTestCaseID = "";

    /**
     * The case ID seen before the current getNextCommand; loadInteraction compares it with
     * currentTestCaseID, and null forces the next interaction to start its test case anew.
     */
    private String oldTestCaseID = "";

    /**
     * fullReport and mainProtocol are built on this same workspace instance, so they read and
     * write the files it extracted.
     */
    private final ItepWorkSpace workspace = new ItepWorkSpace();

    private final FullReport fullReport = new FullReport(workspace);

    private final MainProtocol mainProtocol = new MainProtocol(workspace);

    /**
     * Active only while a test case set is loaded; reset() makes it inactive, which is how
     * getNextCommand knows it must load the set at currentTCSIndex first.
     */
    private final TestCaseSetProtocol tcsProtocol = new TestCaseSetProtocol();

    private final Reporting reporting = new Reporting();

    private final AutomatedTestCaseSet automatedTestCaseSet = new AutomatedTestCaseSet();

    /**
     * Set by initWorkspaceGuarded, reused by reset() to repeat the same init, and set to null by
     * shutdown.
     */
    private InitialPaths inputPaths;

    /**
     * Stores the condition NodeLists. Convention: keys take the form [position]-[condition type] with position being
     * either local (e.g. for iA specific conditions) or global]. condition type being either pre or post. For example:
     * [local-pre] for all iA specific precondition nodes for the current iA [global-post] for all global postcondition
     * nodes for the current TC. List<Node> set, always written iA by iA. Functions: GetFirstPreCondition() Initiate position
     * pointer for a certain Key. GetNextPreCondition() Move pointer of a certain Key one forward and return the condition.
     * SetPostCondition() Write a value into the condition node of the given name.
     */
    private final Map<String, List<Node>> condition = new HashMap<String, List<Node>>();

    /**
     * Stores position pointer of condition position. Key takes form as stated above. this position pointers can be
     * changed by calling functions like getNextpreCondition.
     */
    private Map<String, Integer> conditionPos = null;

    /**
     * Maps "path.name" of each condition to its description text; filled by
     * internalLoadTestCaseSet and read by getConditionDescription.
     */
    private Map<String, String> conditionDescriptions = new HashMap<String, String>();

    /**
     * Set when a FAIL with the Abort behaviour has moved the run to the end; isReturnCodeExpected
     * then stops demanding a return code for the last interaction.
     */
    private boolean abortTestExecution = false;

    /**
     * Index into parameterNodes of the next parameter that getNextParameter returns;
     * loadInteraction and getFirstParameter reset it to 0.
     */
    private int currentParameterPos = -1;

    /**
     * All parameter elements below the current interaction, in document order; getNextParameter
     * and setParameter index into it.
     */
    private NodeList parameterNodes = null;

    // Thread that saves the main protocol when a shutdown hook is running
    private Thread shutdownHook = null;

    /**
     * False while the current interaction's verdict is UNDEFINED or SKIPPED; manageExecutionTime
     * refuses to work until a verdict exists.
     */
    private boolean currentInteractionExecuted = false;

    /**
     * Holds at most one queued verdict, with its fail behaviour and error level, from
     * sendReturnCode until the next getNextCommand, shutdown or jump reacts to it or drops it.
     */
    private final SendReturnCodeState sendReturnCodeState = new SendReturnCodeState();

    // amount of TestCaseSets
    private int totalTCSCount = 0;

    // number of the actual TestCaseSet while iterating all TestCaseSet
    private int currentTCSIndex = 0;

    // number of the actual TestCase while iterating all TestCases of the actual TestCaseSet
    private int currentTCIndex = 0;

    // stores the last system timestamp, when a new TestCase was started
    private long executionTimestampTC = 0;

    // stores the last system timestamp, when a new Interaction was started
    private long executionTimestampIA = 0;

    // if set to true, the TestCase execution time is measured from the system time at the start of the TestCase
    private boolean autoExecutionTimestampTC = true;

    // if set to true, the Interaction execution time is measured from the system time at the start of the Interaction
    private boolean autoExecutionTimestampIA = true;

    // specifies if the user has started a parallel execution of Interactions
    private boolean parallelMode = false;

    // stores the remembered positions of the Interactions after a getNextCommand() (only these
    // positions are jump-able)
    private final Map<String, Node> rememberedPositions = new HashMap<String, Node>();

    // stores the open interactions within a parallel execution sequence
    private List<String> openInteractionList = new ArrayList<String>();

    // stores id of the first interaction in the parallel sequence
    private String startOfParallelBlock = "";


    // Lock for synchronization of different threads in this instance
    private final ReentrantLock syncLock = new ReentrantLock();

    // If the property is set, synchronization is disabled (debugging only)
    private final boolean disableSync = System.getProperty("itep.debug.disablesync") != null;

    // For testing purposes, a pause can be induced in order to detect thread errors while locked mode is active
    private final int debugSyncPause = getDebugSyncPause();

    /**
     * A missing property makes Integer.parseInt throw, as does a non-numeric one, so either case
     * yields 0 and lock() does not pause.
     */
    private static int getDebugSyncPause(){
        try{
            return Integer.parseInt(System.getProperty("itep.debug.debugsyncpause"));
        }
        catch (Exception e){
            return 0;
        }
    }

    /**
     * Exception which will be thrown when a wait for the lock of this instance is interrupted.
     */
    public static final class ITEPInterruptedException extends RuntimeException {

        private static final long serialVersionUID = -7172320745676527725L;

        /**
         * Private, so that only lock() creates it, wrapping the InterruptedException that ended
         * the wait.
         */
        private ITEPInterruptedException(final InterruptedException cause) {
            super(cause);
        }

    }

    /**
     * Callers invoke this before their try block, so if it throws, their finally never unlocks;
     * for that reason it must release the lock itself when it fails after acquiring it.
     */
    protected final void lock(){
        // With the debug property set, no lock is taken at all, and unlock and unlockAll skip in
        // the same way so the hold count stays consistent.
        if(disableSync) return;

        try {
            // lockInterruptibly lets a thread that waits for another call be interrupted instead
            // of blocking forever; the checked exception is turned into an unchecked one so public
            // signatures stay unchanged.
            syncLock.lockInterruptibly();
        } catch (final InterruptedException e) {
            throw new ITEPInterruptedException(e);
        }

        if (debugSyncPause > 0) {
            try {
                Thread.sleep(debugSyncPause);
            } catch (final InterruptedException e) {
                // The lock is already held at this point, so it is released before throwing,
                // because the caller's finally will not run.
                syncLock.unlock();
                throw new ITEPInterruptedException(e);
            }
        }
    }

    /**
     * Each unlock must pair with one earlier lock() on the same thread, since ReentrantLock counts
     * nested holds.
     */
    protected final void unlock(){
        if(disableSync) return;
        syncLock.unlock();
    }

    /**
     * getHoldCount counts only the current thread's holds, so the loop releases every nested hold
     * of this thread and does nothing in a thread that holds none.
     */
    protected final void unlockAll(){
        if(disableSync) return;
        while(syncLock.getHoldCount() > 0) {
            syncLock.unlock();
        }
    }

    /**
     * Creates a new instance of {@link Itep}.
     *
     * Sets the property itorx.noconfigfile so that ITORX does not load its configuration file.
     */
    public Itep() {
        // The system property is set before any helper is built, so that whatever reads it sees
        // the value from the start.
        System.setProperty("itorx.noconfigfile", "true");
        // The variables come first, because resetItepStringLists and the other steps below expect
        // them to exist.
        variables = new ItepVariables();
        startDebugTimer();
        // Builds the default string lists so that list queries find the %% meta lists even before
        // init.
        resetItepStringLists();
        internalLog(ItepConstant.ITEP_OK.number, "__init__", "", "");
        // The local and global pre/post keys are given empty lists so that getGlobalPreConditions
        // and similar calls never see a missing key.
        initializeConditions();
        // Each new instance registers its own hook with the JVM; shutdown removes it again.
        addShutdownHook();
    }

    /**
     * The hook uses testCaseSets as its signal: that field is null before init and after shutdown,
     * so in those cases it only logs. Otherwise it writes the main protocol back and leaves the
     * workspace active.
     */
    private void addShutdownHook(){
        shutdownHook = new Thread(() -> {
            try{
                // If the workspace was shutdown, then the testCaseSets are null and the shutdown()-method will write back the protocols
                if(testCaseSets == null){
                    LOGGER.info("ShutdownHook: Execution protocols already written back.");
                }
                // If the workspace was not yet shutdown, then write back the protocols, this will leave the workspace active so the shutdown()-method can be executed later
                else {
                    LOGGER.info("ShutdownHook: Writing back execution protocols...");
                    mainProtocol.writeBackWorkspace();
                    LOGGER.info("ShutdownHook: Execution protocols successfully written back.");
                }
            }catch(final Throwable t){
                LOGGER.log(Level.SEVERE,"ShutdownHook: Unexpected throwable:",t);
            }
        });
        Runtime.getRuntime().addShutdownHook(shutdownHook);

    }

    protected final void startDebugTimer() {
        reporting.startDebugTimer();
    }

    protected final void internalLog(final int result, final String methodName,
            final String parameters, final String resultValues) {
        reporting.internalLog(result, methodName, parameters, resultValues);
    }

    protected void setupDebugLog(final String logFile) {
        reporting.setupDebugLog(logFile);
    }

    /**
     * Prepares a new test case at the current cursor. Remembered jump positions are cleared
     * because jumps are valid only inside one case, an open parallel block is ended, UDFs are
     * loaded, numbering variables are set, and the referential parameter maps start empty so that
     * CBR values never carry over from one case to another.
     */
    private void loadTestCase() {

        rememberedPositions.clear();

        // exitParallel takes the lock again; that is possible because the lock is reentrant and
        // this thread already holds it.
        if (!startOfParallelBlock.isEmpty() && parallelMode) {
            exitParallel();
        }

        automatedTestCaseSet.loadUDFsOfCurrentTestCase(currentTestCaseID, tcsProtocol, itepStringLists);

        // The returned count is stored as the zero-based case index, and $TestCaseNumber publishes
        // it one-based: 0 becomes "1".
        currentTCIndex = automatedTestCaseSet.countInteractionsForCurrentTestCase(variables, currentTestCaseID);
        variables.setVariable("$TestCaseNumber", String.valueOf(currentTCIndex + 1));
        variables.setVariable("$TestCaseID", currentTestCaseID);
        automatedTestCaseSet.loadInteraction(currentInteractionNode, variables, itepStringLists);
        // Fresh maps per case, which parameterOfCurrentIAMayBeAffectedByCBR and getParameterValue
        // rely on so that an earlier case's values are never substituted.
        referentialParameters = new HashMap<String, String>();
        refParamPositions = new HashMap<String, UniquePosition>();
        // Starts the automatic case timer and switches both scopes back to automatic timing,
        // undoing any earlier manageExecutionTime set or append.
        executionTimestampTC = System.currentTimeMillis();
        autoExecutionTimestampTC = true;
        autoExecutionTimestampIA = true;
    }

    /*
     * Loads the TestCaseSet protocol for the TestCaseSet given as an argument to the function.
     */
    private ItepConstant internalLoadTestCaseSet(final int tcsIndex) {

        if (workspace.mainProtocolFile() == null) {
            LOGGER.log(Level.SEVERE, "Main protocol file not found");
            return ItepConstant.ITEP_E_FILE;
        }

        // Find the TCS protocol file for the TCS and initialize the TCS protocol with it
        final String tcsID = mainProtocol.getTestCaseSetID(tcsIndex);
        final File currentTestCaseSetFile = workspace.detailedTestCaseSetProtocol(tcsID);
        if (currentTestCaseSetFile == null) {
            LOGGER.log(Level.SEVERE,
                    String.format("Could not find test case set protocol file for index '%d'", tcsIndex));
            return ItepConstant.ITEP_E_FILE;
        }

        // The file encoding comes from $_FileEncoding, which setEncoding may have changed before
        // init.
        if (!tcsProtocol.init(currentTestCaseSetFile, variables.getValue("$_FileEncoding"))) {
            LOGGER.severe("Could not parse xml file: " + currentTestCaseSetFile);
            return ItepConstant.ITEP_E_PARSER;
        }

        variables.setVariable("$TestCaseSetProtocolFileName", currentTestCaseSetFile.getPath());
        // The index is zero-based and the variable one-based: index 0 is published as "1".
        variables.setVariable("$TestCaseSetNumber", String.valueOf(tcsIndex + 1));
        variables.setVariable("$CurrentLevel", "Interaction");
        variables.setVariable("$TestCaseSetID", tcsID);

        final Option<Element> tcsNodeSubMainProtocol = workspace.loadSubMainProtocol(tcsID);
        File subMainProtocolFile = workspace.subMainProtocolFile(tcsID);

        mainProtocol.setCurrentTestCaseSetProtocol(subMainProtocolFile, tcsNodeSubMainProtocol);

        final Option<Element> tcsNodeInMainProtocol = Option.maybe(mainProtocol.getCurrentTestCaseSetNode());

        // The condition map is handed to the loader as well; when the load reports true, the case
        // index restarts at -1.
        if (automatedTestCaseSet.load(tcsNodeInMainProtocol, tcsProtocol, variables, itepStringLists, condition)) {
            currentTCIndex = -1;
        }

        // The set always starts at its first test case, so loadTestCase runs with the cursor on
        // that case.
        currentTestCaseID = automatedTestCaseSet.firstTestCaseID();
        loadTestCase();

        // The <precondition> and <postcondition> Nodes are collected from the main protocol node of the current
        // TestCaseSet and stored into the condition map.
        final NodeList paramCombinations = tcsProtocol.getParameterCombinationNodes();
        // Conditions are collected only when the set protocol has parameter combinations;
        // otherwise the global lists keep their earlier contents.
        if (paramCombinations != null) {
            final List<Node> preConditions = new ArrayList<Node>(); // to store nodes
            final List<Node> postConditions = new ArrayList<Node>();

            final List<Node> interactionConditions = new ArrayList<Node>();
            // Test-case-level conditions become the global pre and post lists. Interaction-level
            // conditions are gathered only to fill in descriptions and are not stored in the
            // condition map.
            if (tcsNodeInMainProtocol.isSome()) {
                final Node currentTestCaseSet = tcsNodeInMainProtocol.some();
                final List<Node> tcSpecConditions = XMLHelpers.getChildrenByName(currentTestCaseSet, "tc-spec-conditions");
                final List<Node> iaSpecConditions = XMLHelpers.getChildrenByName(currentTestCaseSet, "ia-spec-conditions");

                for (Node iaSpecCondition : iaSpecConditions) {
                    interactionConditions.addAll(XMLHelpers.getChildrenByName(iaSpecCondition, "precondition"));
                    interactionConditions.addAll(XMLHelpers.getChildrenByName(iaSpecCondition, "postcondition"));
                }

                for (Node tcSpecCondition : tcSpecConditions) {
                    preConditions.addAll(XMLHelpers.getChildrenByName(tcSpecCondition, "precondition"));
                    postConditions.addAll(XMLHelpers.getChildrenByName(tcSpecCondition, "postcondition"));
                }
            }

            // The "any" list holds the same Node objects as the pre and post lists, so a value set
            // through setGlobalPreCondition is what writeBackToMainProtocol later copies from
            // global-any.
            final List<Node> anyConditions = new ArrayList<Node>();
            anyConditions.addAll(preConditions);
            anyConditions.addAll(postConditions);

            for (Node condition : anyConditions) {

                // A condition without a description child is stored with "", so
                // getConditionDescription still finds it.
                String description = XMLUtils.getChildTextValueByName(condition, "description");
                if (description == null) {
                    description = "";
                }

                // The name and path attributes are required here; the key becomes, for example,
                // "Door/Check.Open" for path "Door/Check" and name "Open".
                String name = condition.getAttributes().getNamedItem("name").getNodeValue();
                String path = condition.getAttributes().getNamedItem("path").getNodeValue();

                conditionDescriptions.put(path + "." + name, description);
            }

            // Interaction conditions fill only keys that are missing or have an empty description,
            // so a test-case-level description always wins. Example: "A.x" already holding "ready"
            // stays; "A.x" holding "" takes the interaction's text.
            for (int i = 0; i < interactionConditions.size(); i++) {

                String description = "";

                // The description is looked up only when the condition has at least one child
                // node; otherwise it stays "".
                if (interactionConditions.get(i).getChildNodes().item(0) != null) {
                    description = XMLUtils.getChildTextValueByName(interactionConditions.get(i), "description");
                }

                // The fullpath attribute takes precedence over path when building the "path.name"
                // key.
                Node fullpath = interactionConditions.get(i).getAttributes().getNamedItem("fullpath");
                String path = fullpath != null ? fullpath.getNodeValue() :
                    interactionConditions.get(i).getAttributes().getNamedItem("path").getNodeValue();
                String name = interactionConditions.get(i).getAttributes().getNamedItem("name").getNodeValue();

                String fullName = path + "." + name;

                String existingDescription = conditionDescriptions.get(fullName);
                if (existingDescription == null || existingDescription.isEmpty()) {
                    conditionDescriptions.put(fullName, description);
                }

            }

            // Only the global keys are replaced here; the local keys are filled per interaction by
            // loadInteraction.
            condition.put("global-pre", preConditions);
            condition.put("global-post", postConditions);
            condition.put("global-any", anyConditions);
        }

        /*
         * Initiate position pointers for conditions Convention: -1 means that first call of get[Pre / Post /
         * Pre-or-Postcondition] returns position 0., i.e. the first element!
         */
        conditionPos.put("global-pre", -1);
        conditionPos.put("global-post", -1);
        conditionPos.put("global-any", -1);
        conditionPos.put("local-pre", -1);
        conditionPos.put("local-post", -1);
        conditionPos.put("local-any", -1);

        return ItepConstant.ITEP_OK;
    }

    /**
     * Selects a set by its one-based number without loading it: the current set is finished and
     * written, and the cursor is moved to the index before it. The reset set protocol makes the
     * next getNextCommand load the set. jumpedToNewPos makes that call ignore the queued verdict
     * and not demand a return code. Example: with two sets, 3 returns ITEP_E_OUTOFSCOPE, and 2
     * moves currentTCSIndex to 1.
     */
    public final ItepConstant loadTestCaseSet(final int tcsNumber) {
        lock();
        try {
            if (!isInit) {
                return ItepConstant.ITEP_E_NOTINIT;
            }

            final int tcCount = testCaseSets.size();
            if (tcsNumber < 1 || tcsNumber > tcCount) {
                return ItepConstant.ITEP_E_OUTOFSCOPE;
            }

            // The current set must be finished before currentTCSIndex changes, because
            // finishCurrentTestCaseSet uses that index to name the set whose verdict it records.
            finishCurrentTestCaseSet();
            currentInteractionNode = null;
            // With the index at -1, getNextCommand starts the selected set at its first
            // interaction.
            currentInteractionIndex = -1;
            currentTCSIndex = tcsNumber - 1;

            variables.setVariable("$TestCaseSetNumber", String.valueOf(tcsNumber));

            tcsProtocol.reset();

            jumpedToNewPos = true;
            endOfTest = false;
            return ItepConstant.ITEP_OK;

        } finally {
            unlock();
        }
    }

    /**
     * Reports the Java API version, the native library version and the protocol constant through
     * Reporting.
     */
    public final InfoResult info() {
        lock();
        try {

            InfoResultImpl result = new InfoResultImpl();

            result.setInfo(reporting.infoString(ITEP_VERSION, itepDllVersion, ItepStringConstants.LOG_PROTOCOL));

            return result;

        } finally {
            unlock();
        }
    }

    /**
     * Not available when init was given a main protocol. Restarts with the paths of the previous
     * init: the workspace files are deleted, and isInit is cleared so that init does not refuse
     * with ITEP_E_ALREADYINIT. init then runs again under the same reentrant lock. The returned
     * code is that of a failed init, else it reflects the file deletion.
     */
    public final ItepConstant reset() {
        lock();
        try {

            if (!isInit) {
                return ItepConstant.ITEP_E_NOTINIT;
            }

            if (inputPaths.format == InitialPaths.InputFormat.MAIN_PROTOCOL){
                return ItepConstant.ITEP_E_NOTSUPPORTED;
            }

            // isInit is cleared before the nested init so that init does not stop with
            // ITEP_E_ALREADYINIT; the reentrant lock lets init run inside this call.
            isInit = false;
            currentInteractionIndex = -1;
            endOfTest = false;
            abortTestExecution = false;
            // Drops any queued verdict so that the restarted run does not react to the old one.
            sendReturnCodeState.dequeue();
            tcsProtocol.reset();
            variables.reset();
            resetItepStringLists();
            // The deletion result is kept but reported only when init succeeds; a failed init
            // takes precedence in the returned code.
            boolean deletionWasSuccessFul = workspace.resetAndDeleteFiles();
            // Restarts the iTEP with the paths given at the previous init call, corresponding to the InputFormat
            // of that call.
            final ItepConstant initResult;
            if (inputPaths.format == InitialPaths.InputFormat.REPORT) {
                initResult = init(inputPaths.reportXml.some().getPath(), inputPaths.directoryForProtocols.some().getPath());
            } else if (inputPaths.format == InitialPaths.InputFormat.MAIN_PROTOCOL) {
                initResult = init(inputPaths.mainProtocol.some().getPath(), inputPaths.directoryForProtocols.some().getPath());
            } else {
                initResult = init(inputPaths.zip.some().getPath(), inputPaths.destinationZip.some().getPath());
            }
            if (!initResult.equals(ItepConstant.ITEP_OK)) {
                return initResult;
            }
            if (!deletionWasSuccessFul) {
                return ItepConstant.ITEP_W_UNEXPECTED;
            } else {
                return ItepConstant.ITEP_OK;
            }
        } finally {
            unlock();
        }

    }

    /**
     * Checks run in a fixed order: version mismatch, already initialised, null arguments, then an
     * empty first path; only the first path is checked for emptiness. The remaining work happens
     * in initSynced under the same lock.
     */
    public final ItepConstant init(final String zipOrXML, final String zipOrDirectory) {
        lock();
        try {

            if (nativeLibraryVersionMismatch()) {
                return ItepConstant.ITEP_VERSION_MISMATCH;
            }

            //if itepInstance is already initialized, do nothing
            if (isInit) {
                return ItepConstant.ITEP_E_ALREADYINIT;
            }

            if ((zipOrXML == null) || (zipOrDirectory == null)) {
                return ItepConstant.ITEP_E_NULLPOINTER;
            }

            if (zipOrXML.isEmpty()) {
                return ItepConstant.ITEP_E_UNEXPECTED;
            }

            return initSynced(new File(zipOrXML), new File(zipOrDirectory));

        } finally {
            unlock();
        }
    }

    /**
     * Inits the iTEP with the initial settings. This function is only called by the {@link #init(String, String)}
     * method and if the {@link #lock()} was acquired.
     *
     * @param zipOrXML
     *            Either XML file or workspace zip.
     * @param zipOrDirectory
     *            For a XML file, the directory for the protocols. Otherwise the resulting workspace zip.
     */
    private ItepConstant initSynced(final File zipOrXML, final File zipOrDirectory) {

        // A missing input file stops before any workspace state is touched.
        if (!zipOrXML.exists()) {
            LOGGER.log(Level.SEVERE, String.format("File '%s' does not exist!", zipOrXML.getAbsolutePath()));
            return ItepConstant.ITEP_E_FILE;
        }

        // Some holds an error code and None means the workspace is ready; this Option convention
        // is used by initWorkspace and mainProtocol.init alike.
        final Option<ItepConstant> workspaceInitResult = initWorkspace(zipOrXML, zipOrDirectory);
        if (workspaceInitResult.isSome()) {
            return workspaceInitResult.some();
        }

        // Creates the per-run lists and maps; it must come before the loop below, which fills
        // testCaseSets and testCaseSetVerdicts.
        initializeStaticVariablesAndFields();

        // The full report is parsed with the file encoding in upper case, as it is for the main
        // protocol below.
        if (!fullReport.init(variables.getValue("$_FileEncoding").toUpperCase(Locale.ENGLISH))) {
            LOGGER.severe("Could not parse xml file: " + zipOrXML);
            return ItepConstant.ITEP_E_FILE;
        }

        final ReportSummary reportSummary = fullReport.summary();

        variables.setVariable("$TestProjectName", reportSummary.project);
        variables.setVariable("$TestObjectVersionName", reportSummary.tov);
        variables.setVariable("$TestCycleName", reportSummary.cycle);

        Option<ItepConstant> protocolsInitResult;
        try {
            protocolsInitResult = mainProtocol.init(
                reportSummary,
                inputPaths,
                variables.getValue("$_FileEncoding").toUpperCase(Locale.ENGLISH));
        } catch (final IOException e) {
            LOGGER.log(Level.SEVERE, "protocols could not be initialized", e);
            return ItepConstant.ITEP_E_FILE;
        }
        if (protocolsInitResult.isSome()) {
            return protocolsInitResult.some();
        }

        // The returned map of test case UIDs is what automatedTestCaseSet later consults to skip
        // filtered test cases in getNextCommand.
        final Map<String, Boolean> filteredTestCaseUIDs = mainProtocol.extendProtocolFiles(fullReport);
        automatedTestCaseSet.init(filteredTestCaseUIDs);

        final MainProtocolSummary protocolSummary = mainProtocol.summary();

        // The five lists are filled in the same loop, so entry i of each list describes the same
        // set; every set starts with the verdict "UNDEFINED".
        totalTCSCount = protocolSummary.testCaseSetCount();
        variables.setVariable("$TestCaseSetCount", String.valueOf(totalTCSCount));
        final List<String> tcsIDs = new ArrayList<String>();
        final List<String> tcsNames = new ArrayList<String>();
        final List<String> tcsNumberings = new ArrayList<String>();
        final List<String> tcsPaths = new ArrayList<String>();
        final List<String> tcsUIDs = new ArrayList<String>();
        for (int tcsIndex = 0; tcsIndex < totalTCSCount; tcsIndex++) {
            final TestCaseSetSummary testCaseSet = protocolSummary.getTestCaseSetAt(tcsIndex);
            tcsIDs.add(testCaseSet.id());
            tcsNames.add(testCaseSet.name());
            tcsNumberings.add(testCaseSet.numbering());
            tcsPaths.add(testCaseSet.path());
            tcsUIDs.add(testCaseSet.uid());
            testCaseSets.add(testCaseSet.id());
            testCaseSetVerdicts.put(testCaseSet.id(), "UNDEFINED");
        }
        // These replace the empty placeholders that resetItepStringLists put under the same names.
        itepStringLists.put("%TestCaseSetIDs", new ItepStringList(tcsIDs));
        itepStringLists.put("%TestCaseSetNames", new ItepStringList(tcsNames));
        itepStringLists.put("%TestCaseSetNumberings", new ItepStringList(tcsNumberings));
        itepStringLists.put("%TestCaseSetPaths", new ItepStringList(tcsPaths));
        itepStringLists.put("%TestCaseSetUIDs", new ItepStringList(tcsUIDs));
        currentTCSIndex = 0;

        // $ProtocolFileName holds only the file name of the results file, and $ProtocolFullPath
        // holds its absolute path.
        variables.setVariable("$ProtocolFileName", executionResultsFile().getName());
        variables.setVariable("$ProtocolFullPath", executionResultsFile().getAbsolutePath());

        // shutdown removed the hook of the previous run
        if (shutdownHook == null) {
            addShutdownHook();
        }

        // isInit becomes true only here, so any early return above leaves the instance
        // uninitialised.
        isInit = true;

        return ItepConstant.ITEP_OK;
    }

    /**
     * A report that cannot be read surfaces as an MtaException and is mapped to ITEP_E_FILE; a
     * normal return passes on the guarded method's Option unchanged.
     */
    private Option<ItepConstant> initWorkspace(final File zipOrXML, final File zipOrDirectory) {
        try {
            // work with absolute paths
            return initWorkspaceGuarded(zipOrXML.getAbsoluteFile(), zipOrDirectory.getAbsoluteFile());
        } catch (final MtaException exc) {
            LOGGER.log(Level.SEVERE, "could not read report", exc);
            return Option.some(ItepConstant.ITEP_E_FILE);
        }
    }

    /**
     * Two input shapes are accepted. A zip input needs a zip target whose parent directory exists
     * or can be created. An XML input needs a target that is a directory or does not yet exist.
     * Both need the report's input format to be one of the two accepted values; anything else
     * yields ITEP_E_FILE. inputPaths is set on the way.
     */
    private Option<ItepConstant> initWorkspaceGuarded(
        final File zipOrXML,
        final File zipOrDirectory) throws MtaException {
            // The suffix is compared case-insensitively, so "REPORT.ZIP" is treated as a zip as
            // well.
            if ("zip".equalsIgnoreCase(Suffix.of(zipOrXML))) {

                if (! "zip".equalsIgnoreCase(Suffix.of(zipOrDirectory))) {
                    return Option.some(ItepConstant.ITEP_E_UNEXPECTED);
                }

                if (!zipOrDirectory.getParentFile().isDirectory()) {
                    if(! zipOrDirectory.getParentFile().mkdirs()){
                        LOGGER.log(Level.SEVERE, String.format("could not create directory for result file %s", zipOrDirectory));
                        return Option.some(ItepConstant.ITEP_E_FILE);
                    }
                }

                workspace.initWithZipFile(zipOrXML);

                // For a zip run, the second path is where the resulting workspace zip goes;
                // executionResultsFile returns it later.
                inputPaths =
                    new InitialPaths(zipOrXML, zipOrDirectory.getPath().isEmpty() ? zipOrXML  : zipOrDirectory );

                final String inputFormat = workspace.inputFormat();
                if (!"itb-export-report".equals(inputFormat) && !"itb-import-report".equals(inputFormat)) {
                    LOGGER.log(Level.SEVERE,
                        String.format(
                            "XML report file has unexpected input format '%s'",
                            inputFormat));

                    return Option.some(ItepConstant.ITEP_E_FILE);
                }
            } else {

                if (zipOrDirectory.exists() && !zipOrDirectory.isDirectory()){
                    LOGGER.log(Level.SEVERE, String.format("'%s' is not a directory", zipOrDirectory.getAbsolutePath()));
                    return Option.some(ItepConstant.ITEP_E_FILE);
                }

                workspace.initWithXmlFiles(zipOrXML);

                final String inputFormat = workspace.inputFormat();
                if (!"itb-export-report".equals(inputFormat) && !"itb-import-report".equals(inputFormat)) {
                    LOGGER.log(Level.SEVERE,
                        String.format(
                            "XML report file has unexpected input format '%s'",
                            inputFormat));

                    return Option.some(ItepConstant.ITEP_E_FILE);
                }

                // For an XML run, the input becomes either a report or a protocol, and the second
                // path becomes the protocol directory.
                inputPaths =
                    new InitialPaths(
                        reportLeftOrProtocolRight(zipOrXML, inputFormat),
                        zipOrDirectory.getPath().isEmpty() ?  zipOrXML.getAbsoluteFile().getParentFile() : zipOrDirectory);
            }


        return Option.none();
    }

    /**
     * An export report goes on the left as a report; any other accepted format, which is the
     * import report, goes on the right as a protocol.
     */
    private static Either<File, File> reportLeftOrProtocolRight(File zipOrXML, String inputFormat) {
        return "itb-export-report".equals(inputFormat) ? Either.left(zipOrXML) : Either.right(zipOrXML);
    }

    /**
     * Zip runs write their results to the destination zip. Other runs write a main protocol file
     * into the protocol directory, named by nameOfDestinationMainProtocol.
     */
    private File executionResultsFile() {
        Precondition.requireNotNull(inputPaths,"input paths should not be null");

        if (inputPaths.format == InitialPaths.InputFormat.ZIP) {
            return inputPaths.destinationZip.some();
        } else {
            return new File(inputPaths.directoryForProtocols.some(), nameOfDestinationMainProtocol());
        }
    }

    /**
     * When init was given a main protocol, its own file name is kept; otherwise the name of the
     * workspace's main protocol file is used.
     */
    private String nameOfDestinationMainProtocol(){
        Precondition.requireNotNull(inputPaths,"input paths should not be null");
        Precondition.require(workspace.isActive(),"workspace should be active");

        return inputPaths.format == InitialPaths.InputFormat.MAIN_PROTOCOL
            ? inputPaths.mainProtocol.some().getName()
            : workspace.mainProtocolFile().getName();
    }

    /**
     * Called only from initSynced, before any set is loaded, so conditionPos exists by the time
     * internalLoadTestCaseSet writes to it.
     */
    private void initializeStaticVariablesAndFields() {
        testCaseSets = new ArrayList<String>();
        testCaseSetVerdicts = new HashMap<String, String>();
        initializeConditions();
        conditionPos = new HashMap<String, Integer>();
    }

    /**
     * Initializes the condition nodeLists.
     */
    private void initializeConditions() {
        // The condition map is final and therefore cleared in place. Only the pre and post keys
        // are seeded, while the "any" keys stay absent until a set with conditions fills them.
        condition.clear(); // Reset from previous use...
        // Feed HashMap with new content
        condition.put("local-pre", Collections.<Node> emptyList());
        condition.put("local-post", Collections.<Node> emptyList());
        condition.put("global-pre", Collections.<Node> emptyList());
        condition.put("global-post", Collections.<Node> emptyList());
        conditionDescriptions.clear();
    }

    /** Returns true (and logs) if the native library version does not match the Java API version. */
    private boolean nativeLibraryVersionMismatch() {
        // Example: a native version of "4.2" against "5.0" makes init return
        // ITEP_VERSION_MISMATCH, while an empty native version is never a mismatch.
        if (!itepDllVersion.isEmpty() && !itepDllVersion.equals(ITEP_VERSION)) {
            LOGGER.log(
                Level.SEVERE,
                String.format(
                    "mismatch of native library version '%s' and itep version '%s'",
                    itepDllVersion,
                    ITEP_VERSION));
            return true;
        }

        return false;
    }

    // generate the Default-Stringlists and the added List %TestCaseSetIDs
    private void generateDefaultLists() {
        itepStringLists = new HashMap<String, ItepStringList>();

        // lists of variables
        final List<String> defaultVariables = new ArrayList<String>();

        defaultVariables.add("$CallSequence");
        defaultVariables.add("$CallSequenceDepth");
        defaultVariables.add("$CurrentLevel");
        defaultVariables.add("$DataTypeName");
        defaultVariables.add("$DataTypePath");
        defaultVariables.add("$FailBehavior");
        defaultVariables.add("$_FileEncoding");
        defaultVariables.add("$InteractionCount");
        defaultVariables.add("$InteractionDescription");
        defaultVariables.add("$InteractionID");
        defaultVariables.add("$InteractionNumber");
        defaultVariables.add("$InteractionPath");
        defaultVariables.add("$InteractionSequencePhase");
        defaultVariables.add("$InteractionType");
        defaultVariables.add("$InteractionUID");
        defaultVariables.add("$InteractionAdvancedContentPath");
        defaultVariables.add("$InteractionExternalIdentifier");
        defaultVariables.add("$ListSeparator");
        defaultVariables.add("$LongCallSequence");
        defaultVariables.add("$MinorErrorLevel");
        defaultVariables.add("$MinorFailBehavior");
        defaultVariables.add("$MinorFailBehaviorMode");
        defaultVariables.add("$Parallel");
        defaultVariables.add("$ParameterType");
        defaultVariables.add("$ParameterUID");
        defaultVariables.add("$PositionID");
        defaultVariables.add("$ProtocolFileName");
        defaultVariables.add("$ProtocolFullPath");
        defaultVariables.add("$RunBehavior");
        defaultVariables.add("$TestCaseCount");
        defaultVariables.add("$TestCaseExecComment");
        defaultVariables.add("$TestCaseID");
        defaultVariables.add("$TestCaseNumber");
        defaultVariables.add("$TestCaseSetCount");
        defaultVariables.add("$TestCaseSetExecComment");
        defaultVariables.add("$TestCaseSetDescription");
        defaultVariables.add("$TestCaseSetID");
        defaultVariables.add("$TestCaseSetName");
        defaultVariables.add("$TestCaseSetNumber");
        defaultVariables.add("$TestCaseSetNumbering");
        defaultVariables.add("$TestCaseSetPath");
        defaultVariables.add("$TestCaseSetUID");
        defaultVariables.add("$TestCaseSpecComment");
        defaultVariables.add("$TestCaseUID");
        defaultVariables.add("$TestCycleName");
        defaultVariables.add("$TestObjectVersionName");
        defaultVariables.add("$TestProjectName");
        defaultVariables.add("$Verdict");

        itepStringLists.put("%%Variables", new ItepStringList(defaultVariables));

        // lists of lists
        final List<String> defaultLists = new ArrayList<String>();

        defaultLists.add("%CallSequence");
        defaultLists.add("%CallSequenceDescriptions");
        defaultLists.add("%CallSequenceIDs");
        defaultLists.add("%CallSequenceSpecComments");
        defaultLists.add("%CallSequenceInteractionTypes");
        defaultLists.add("%ExecUDFNames");
        defaultLists.add("%ExecUDFValues");
        defaultLists.add("%LongCallSequence");
        defaultLists.add("%ParameterNames");
        defaultLists.add("%ParameterValues");
        defaultLists.add("%ParameterValueTypes");
        defaultLists.add("%SpecUDFNames");
        defaultLists.add("%SpecUDFValues");
        defaultLists.add("%TestCaseKeywords");
        defaultLists.add("%TestCaseSetIDs");
        defaultLists.add("%TestCaseSetKeywords");
        defaultLists.add("%TestCaseSetNames");
        defaultLists.add("%TestCaseSetNumberings");
        defaultLists.add("%TestCaseSetPaths");
        defaultLists.add("%TestCaseSetUIDs");

        itepStringLists.put("%%Lists", new ItepStringList(defaultLists));
    }

    // generate the other Stringlists, including the TestCaseSetIDs
    private void resetItepStringLists() {
        // Replaces the whole map, so the %TestCaseSet lists filled by init are emptied too. This
        // happens on construction, on reset, on shutdown and at the end of the test.
        generateDefaultLists();
        // Every default list starts empty, so getListLength answers 0 instead of ITEP_E_NOTFOUND
        // before the run fills it.
        itepStringLists.put("%CallSequence", new ItepStringList());
        itepStringLists.put("%CallSequenceDescriptions", new ItepStringList());
        itepStringLists.put("%CallSequenceIDs", new ItepStringList());
        itepStringLists.put("%CallSequenceSpecComments", new ItepStringList());
        itepStringLists.put("%CallSequenceInteractionTypes", new ItepStringList());
        itepStringLists.put("%ExecUDFNames", new ItepStringList());
        itepStringLists.put("%ExecUDFValues", new ItepStringList());
        itepStringLists.put("%LongCallSequence", new ItepStringList());
        itepStringLists.put("%ParameterNames", new ItepStringList());
        itepStringLists.put("%ParameterValues", new ItepStringList());
        itepStringLists.put("%ParameterValueTypes", new ItepStringList());
        itepStringLists.put("%SpecUDFNames", new ItepStringList());
        itepStringLists.put("%SpecUDFValues", new ItepStringList());
        itepStringLists.put("%TestCaseKeywords", new ItepStringList());
        itepStringLists.put("%TestCaseSetIDs", new ItepStringList());
        itepStringLists.put("%TestCaseSetKeywords", new ItepStringList());
        itepStringLists.put("%TestCaseSetNames", new ItepStringList());
        itepStringLists.put("%TestCaseSetNumberings", new ItepStringList());
        itepStringLists.put("%TestCaseSetPaths", new ItepStringList());
        itepStringLists.put("%TestCaseSetUIDs", new ItepStringList());
    }

    // generates the unique position from the current indexes
    private UniquePosition generateUniquePosition() {
        return new UniquePosition(currentTCSIndex, currentTCIndex, currentInteractionIndex);
    }

    // generates the short unique ID (UID) of the current position
    private String generateUniquePositionID() {
        return generateUniquePosition().getUID();
    }

    // reacts on the verdict queued by the last sendReturnCode call
    private void reactOnPreviousVerdict() {

        if (!sendReturnCodeState.isQueued()) {
            return; // no enqueued IA left
        }

        final String verdict = sendReturnCodeState.getVerdict();
        if ("FAIL".equals(verdict) || "CHECK".equals(verdict)) { // major or minor fail
            // The index is moved past the failed interaction, so the skip loops below start with
            // the one after it.
            currentInteractionIndex++;

            if (hasFailures("Abort", ItepStringConstants.MINOR_ERROR_LEVEL_STOP_TEST)) {
                // The current set is written out before the jump, because finishCurrentTestCaseSet
                // uses the set index that is about to change.
                finishCurrentTestCaseSet();
                currentTCSIndex = testCaseSets.size() - 1; // go to last TestCaseSet
                currentInteractionIndex = 0;
                internalLoadTestCaseSet(currentTCSIndex);
                // Placing the index at the end makes the decrement below leave it on the last
                // interaction; the abort flag then stops getNextCommand from demanding a return
                // code for it, so that call reports the end.
                currentInteractionIndex = automatedTestCaseSet.interactionNodeCount(); // set Interaction index to end
                                               // of TestCaseSet
                // set abort flag (used to improve behavior of
                // getNextCommand())
                abortTestExecution = true;
            } else if (hasFailures("Stop", ItepStringConstants.MINOR_ERROR_LEVEL_STOP_TEST_CASE_SET)) {
                while (currentInteractionIndex < automatedTestCaseSet.interactionNodeCount()) {
                    // set SKIPPED for all Nodes, while Interaction index < End of TestCaseSet index
                    setVerdictForUndefinedNode(automatedTestCaseSet.interactionAt(currentInteractionIndex), "SKIPPED");
                    currentInteractionIndex++;
                }
            } else if (hasFailures("NextTop", ItepStringConstants.MINOR_ERROR_LEVEL_STOP_TEST_CASE)
                    || isCheckAndHasFailures("NextTopIfCheck", ItepStringConstants.MINOR_ERROR_LEVEL_STOP_TEST_CASE)
                    || isFlowAndHasFailures("NextTopIfFlow", ItepStringConstants.MINOR_ERROR_LEVEL_STOP_TEST_CASE)) {

                // set SKIPPED for all Nodes from current Index to the end of current TestCase Nodes
                if ((currentTestCaseID != null) && currentTestCaseID.equals(automatedTestCaseSet.testCaseIDOfInteraction(currentInteractionIndex - 1))) {
                    while (automatedTestCaseSet.interactionBelongsToTestCase(currentInteractionIndex, currentTestCaseID)) {
                        setVerdictForUndefinedNode(automatedTestCaseSet.interactionAt(currentInteractionIndex), "SKIPPED");
                        currentInteractionIndex++;
                    }
                }
            } else
                if (hasFailures("GotoTeardown", ItepStringConstants.MINOR_ERROR_LEVEL_GOTO_TEARDOWN)
                    || isCheckAndHasFailures("GotoTeardownIfCheck", ItepStringConstants.MINOR_ERROR_LEVEL_GOTO_TEARDOWN)
                    || isFlowAndHasFailures("GotoTeardownIfFlow", ItepStringConstants.MINOR_ERROR_LEVEL_GOTO_TEARDOWN)) {
                if ((currentTestCaseID != null) && currentTestCaseID.equals(automatedTestCaseSet.testCaseIDOfInteraction(currentInteractionIndex - 1))) {
                    while (automatedTestCaseSet.interactionBelongsToTestCase(currentInteractionIndex, currentTestCaseID)) {
                        final Node interaction = automatedTestCaseSet.interactionAt(currentInteractionIndex);
                        final String phase =
                            XMLUtils.getAttributeByName(interaction, "phase");

                        // The loop stops at the first Teardown interaction, so teardown steps
                        // still run after a failure.
                        if (SequencePhase.Teardown.name().equals(phase)) {
                            break;
                        }

                        setVerdictForUndefinedNode(automatedTestCaseSet.interactionAt(currentInteractionIndex), "SKIPPED");
                        currentInteractionIndex++;
                    }
                }
            }

            // The decrement leaves the index on the last skipped interaction. getNextCommand's own
            // increment then lands on the first one not skipped, and that node's SKIPPED verdict
            // stops a return code from being demanded. Example: a failure at 4 in a case spanning
            // 3 to 6 marks 5 and 6, leaves the index at 6, and the next command is 7.
            currentInteractionIndex--;
        }

        sendReturnCodeState.dequeue();
    }

    /**
     * Narrows the behaviour to check interactions, as identified by the queued state.
     */
    private boolean isCheckAndHasFailures(final String majorFailBehavior, final String minorErrorLevel) {
        return sendReturnCodeState.isCheckInteraction() && hasFailures(majorFailBehavior, minorErrorLevel);
    }

    /**
     * Narrows the behaviour to flow interactions, as identified by the queued state.
     */
    private boolean isFlowAndHasFailures(final String majorFailBehavior, final String minorErrorLevel) {
        return sendReturnCodeState.isFlowInteraction() && hasFailures(majorFailBehavior, minorErrorLevel);
    }

    /**
     * A FAIL is matched against the queued fail behaviour and a CHECK against the queued minor
     * error level, so one call covers both kinds. Example: CHECK with the stop-test-case level
     * selects NextTop whatever the fail behaviour is.
     */
    private boolean hasFailures(final String majorFailBehavior, final String minorErrorLevel) {
        final String verdict = sendReturnCodeState.getVerdict();
        final String queuedMinorErrorLevel = sendReturnCodeState.getMEL();
        final String queuedFailBehavior = sendReturnCodeState.getFB();
        return ("FAIL".equals(verdict) && majorFailBehavior.equals(queuedFailBehavior))
            || ("CHECK".equals(verdict) && minorErrorLevel.equals(queuedMinorErrorLevel));
    }

    /**
     * Called when no interaction is left. The null node makes interaction calls answer
     * NOIAEXECUTED, endOfTest makes parameter calls answer ITEP_E_END, and resetting the lists
     * also empties the %TestCaseSet lists that init filled.
     */
    private void cleanUpAtEndOfTest() {
        currentInteractionNode = null;
        endOfTest = true;
        variables.setVariable("$CallSequence", "");
        variables.setVariable("$CallSequenceDepth", "");
        variables.setVariable("$DataTypeName", "");
        variables.setVariable("$DataTypePath", "");
        variables.setVariable("$InteractionCount", "0");
        variables.setVariable("$InteractionDescription", "");
        variables.setVariable("$InteractionNumber", "0");
        variables.setVariable("$LongCallSequence", "");
        variables.setVariable("$ParameterType", "");
        variables.setVariable("$ParameterUID", "");
        variables.setVariable("$TestCaseSetPath", "");
        resetItepStringLists();
    }

    public boolean hasStartedANewTestCaseSet() {
        lock();
        try {
            return newTestCaseSetStarted;
        } finally {
            unlock();
        }
    }

    public boolean hasStartedANewTestCase() {
        lock();
        try {
            return newTestCaseStarted;
        } finally {
            unlock();
        }
    }

    /**
     * Hands out the next interaction. The queued verdict is handled first, the set is loaded
     * lazily if needed, and the cursor advances. The call then either reports the end, moves into
     * the next non-empty set, or loads the interaction, skipping filtered test cases. It returns
     * ITEP_E_RETEXPECTED without moving while the interaction already handed out still has no
     * verdict and $RunBehavior is "0".
     */
    public final GetNextCommandResult getNextCommand() {
        lock();
        try{

            // react on the last verdict of the Test Execution Environment
            reactOnPreviousVerdictIfNotJumpedToNewPos();

            // The node is cleared early, so every early return below leaves no current
            // interaction.
            currentInteractionNode = null;

            if (!isInit) {
                return initNotInitializedResult();
            }

            setTestCaseAndTestCaseSetStarted(false);

            // The set protocol is inactive on the first call and after loadTestCaseSet or reset,
            // so the set is loaded here and both "started" flags are raised.
            if (!tcsProtocol.isActive()) {
                final ItepConstant result = internalLoadTestCaseSet(currentTCSIndex);
                if (!result.equals(ItepConstant.ITEP_OK)) {
                    return itepResult(result);
                }
                setTestCaseAndTestCaseSetStarted(true);
            }

            // Remembered so that loadInteraction can tell whether the next interaction opens a new
            // test case.
            oldTestCaseID = currentTestCaseID;

            // With the index in range, it still points at the interaction handed out by the
            // previous call, so that node is checked for a missing return code before the index
            // advances to the next one.
            if (moreInteraction()) {
                updateAndReturnCurrentInteraction();
                if (isReturnCodeExpected()) {
                    // The index is not advanced, so calling again after sendReturnCode continues
                    // at the same place.
                    return itepResult(ItepConstant.ITEP_E_RETEXPECTED);
                }
                currentInteractionIndex++;
            } else if (!endOfTest) {
                // An index outside the range, such as -1 right after a set load, restarts at the
                // first interaction of the set.
                setPointerToFirstInteractionForNewTestCase();
            }

            // Example: with 2 sets, currentTCSIndex 1 and 5 interactions, index 5 is past the last
            // interaction of the last set, so the test ends.
            if (isLastInteractionOfCurrentTestCaseSet() && isLastTestCaseSet()) {
                return cleanUpAndReturnEndOfTest();
            }

            // Past the end of a set that is not the last, the set is finished and the next set
            // with interactions is loaded, with the index back at 0.
            finishCurrentTestCaseSetIfLastInteractionReached();
            // The end is also reported when the set index ran past the count or no node exists at
            // the index.
            if (noMoreTestCaseSetsLeft() || updateAndReturnCurrentInteraction() == null) {
                return cleanUpAndReturnEndOfTest();
            }

            GetNextCommandResultImpl gncResult = loadInteraction();

            // TestCases whose uid automatedTestCaseSet.isTestCaseFiltered reports as filtered are
            // passed over one interaction at a time, with the same end-of-set and end-of-test
            // checks as above. The uid is read again after each step, because loadInteraction may
            // have entered the next TestCase.
            if (newTestCaseStarted) {
                String testCaseUID =
                    XMLHelpers.getNullSafeAttributeByName(automatedTestCaseSet.currentTestCaseNode(), "uid");
                while (automatedTestCaseSet.isTestCaseFiltered(testCaseUID)) {
                    currentInteractionIndex++;
                    if (isLastInteractionOfCurrentTestCaseSet() && isLastTestCaseSet()) {
                        return cleanUpAndReturnEndOfTest();
                    }

                    finishCurrentTestCaseSetIfLastInteractionReached();
                    if (updateAndReturnCurrentInteraction() == null) {
                        return cleanUpAndReturnEndOfTest();
                    }
                    gncResult = loadInteraction();
                    testCaseUID =
                        XMLHelpers.getNullSafeAttributeByName(automatedTestCaseSet.currentTestCaseNode(), "uid");
                }
            }

            // The jump flag is cleared only once an interaction has actually been handed out, so
            // verdict reactions stay suppressed until then.
            jumpedToNewPos = false;

            // Starts the automatic interaction timer that sendReturnCode measures against.
            executionTimestampIA = System.currentTimeMillis();

            return gncResult;

        } finally {
            unlock();
        }
    }

    private static GetNextCommandResult initNotInitializedResult() {
        return itepResult(ItepConstant.ITEP_E_NOTINIT);
    }

    private void finishCurrentTestCaseSetIfLastInteractionReached() {
        if (isLastInteractionOfCurrentTestCaseSet()) {
            finishCurrentTestCaseSetAndStartNewNotEmptyTestCaseSet();
        }
    }

    /**
     * False for the -1 start value and for an index at or past the interaction count.
     */
    private boolean moreInteraction() {
        return currentInteractionIndex >= 0 && currentInteractionIndex < automatedTestCaseSet.interactionNodeCount();
    }

    private boolean noMoreTestCaseSetsLeft() {
        // Example: with 3 sets, index 3 is past the last set, while index 2 is not.
        return currentTCSIndex + 1 > totalTCSCount;
    }

    private boolean isLastTestCaseSet() {
        // Example: with 3 sets, index 2 is the last set.
        return currentTCSIndex + 1 >= totalTCSCount;
    }

    private boolean isLastInteractionOfCurrentTestCaseSet() {
        // True once the index is past the last interaction: with 4 interactions, index 4 gives 5 >
        // 4.
        return currentInteractionIndex + 1 > automatedTestCaseSet.interactionNodeCount();
    }

    /**
     * Clearing the remembered positions makes earlier IDs unusable for jumps.
     */
    private void setPointerToFirstInteractionForNewTestCase() {
        currentInteractionIndex = 0;
        rememberedPositions.clear();
    }

    /**
     * After loadTestCaseSet, the verdict queued for the abandoned position must not move the
     * cursor of the newly selected set.
     */
    private void reactOnPreviousVerdictIfNotJumpedToNewPos() {
        if (!jumpedToNewPos) {
            reactOnPreviousVerdict();
        }
    }

    private void setTestCaseAndTestCaseSetStarted(final boolean trueOrFalse) {
        newTestCaseStarted = trueOrFalse;
        newTestCaseSetStarted = trueOrFalse;
    }

    private GetNextCommandResult cleanUpAndReturnEndOfTest() {
        cleanUpAtEndOfTest(); // user has executed all TestCaseSets

        return itepResult(ItepConstant.ITEP_E_END);
    }

    /**
     * Finishes the current set and loads the following ones until one has interactions or the last
     * set is reached, so empty sets are skipped. Example: after set 0, an empty set 1 is loaded,
     * finished and passed over, and set 2 becomes current. The last set is kept even when it is
     * empty.
     */
    private void finishCurrentTestCaseSetAndStartNewNotEmptyTestCaseSet() {
        currentInteractionIndex = 0;
        // Test case ids are unique only within a set, so the next set starts with none remembered.
        oldTestCaseID = null;
        do{
            // Each set, the empty ones included, is finished before the index moves, so its
            // verdict and protocol are written.
            finishCurrentTestCaseSet();
            currentTCSIndex++;

            internalLoadTestCaseSet(currentTCSIndex); // starts TestCaseSet and loads TestSpec
            // & UDF & str.lists & TestCase & Interaction
        } while ((automatedTestCaseSet.interactionNodeCount() == 0) && ((currentTCSIndex + 1) < totalTCSCount));
        newTestCaseSetStarted = true;
    }

    /**
     * Builds a command result that carries only a result code and no command.
     */
    private static GetNextCommandResult itepResult(final ItepConstant result) {
        final GetNextCommandResultImpl gncResult = new GetNextCommandResultImpl();
        gncResult.setResult(result);
        return gncResult;
    }

    /**
     * A return code is demanded only in normal flow: no abort, no pending jump, $RunBehavior equal
     * to "0", and the current interaction's exec-verdict still UNDEFINED. It casts the current
     * node, so it must be called only after updateAndReturnCurrentInteraction has set one.
     */
    private boolean isReturnCodeExpected() {
        return !abortTestExecution && !jumpedToNewPos && "0".equals(variables.getValue("$RunBehavior"))
            && (((Element) currentInteractionNode).getAttribute("exec-verdict").equals("UNDEFINED"));
    }

    /**
     * Returns null when automatedTestCaseSet has no node at the index, which getNextCommand treats
     * as the end.
     */
    private Node updateAndReturnCurrentInteraction() {
        currentInteractionNode = automatedTestCaseSet.interactionAt(currentInteractionIndex);
        return currentInteractionNode;
    }

    // returns @{name} for referential parameters and !{name} for mandatory
    // referential parameters
    private static String getItepParameterName(final String parameterName, final String parameterUseType) {
        if (ItepStringConstants.PARAM_USE_TYPE_CBR.equals(parameterUseType)) {
            return "@{" + parameterName + "}";
        } else
            if (ItepStringConstants.PARAM_USE_TYPE_CBR_M.equals(parameterUseType)) {
            return "!{" + parameterName + "}";
            } else {
            return parameterName;
        }
    }

    /**
     * Chooses the value with a fixed precedence. First comes a CBV parameter whose name holds a
     * referential value assigned earlier in the case, returned as "text". Next comes the non-empty
     * representative of an unconfirmed parameter. Last comes the parameter's own value. Attachment
     * values become paths inside the workspace directory, and a missing value element gives ""
     * with type "text".
     */
    private Tuple2<String, String> getParameterValue(final Node parameterNode) {
        final boolean parameterAlreadyConfirmed =
            "TRUE".equalsIgnoreCase(XMLHelpers.getNullSafeAttributeByName(parameterNode, "confirmed"));

        final String parameterName = XMLHelpers.getNullSafeAttributeByName(parameterNode, "name");

        final String parameterValue;
        final String parameterValueType;
        final Node parameterValueNode = XMLHelpers.getChildByNameNullable(parameterNode, "value");
        if (parameterValueNode == null) {
            parameterValue = "";
            parameterValueType = "text";
        } else {
            parameterValueType =
                Option.maybe(XMLUtils.getAttributeByName(parameterValueNode, "reptype"))
                    .getOrElse("text");
            final String parameterValuePath = XMLHelpers.getNullSafeAttributeByName(parameterValueNode, "path");
            // For an attachment, the path attribute is resolved against the workspace directory
            // instead of using the element text.
            parameterValue =
                parameterValueType.equals("attachment")
                    ? new File(workspace.workSpaceDir(), parameterValuePath).getPath()
                    : parameterValueNode.getTextContent();
        }

        final String parameterType = XMLHelpers.getNullSafeAttributeByName(parameterNode, "type");
        final String parameterUseType = XMLHelpers.getNullSafeAttributeByName(parameterNode, "useType");

        final String defaultRepresentative;
        final String defaultRepresentativeValueType;
        Node repNode = XMLHelpers.getChildByName(parameterNode, "representative");
        if (repNode == null) {
            defaultRepresentative = "";
            defaultRepresentativeValueType = "text";
        } else {
            defaultRepresentativeValueType =
                Option.maybe(XMLUtils.getAttributeByName(repNode, "reptype"))
                    .getOrElse("text");
            final String defaultParameterValuePath = XMLHelpers.getNullSafeAttributeByName(repNode, "path");
            defaultRepresentative =
                defaultRepresentativeValueType.equals("attachment")
                    ? new File(workspace.workSpaceDir(), defaultParameterValuePath).getPath()
                        : repNode.getTextContent();
        }

        // A referential value takes effect only for CBV parameters and only when it was assigned
        // at a position before the current one.
        if (ItepStringConstants.PARAM_USE_TYPE_CBV.equals(parameterUseType) && ItepStringConstants.PARAM_TYPE_PARAMETER.equals(parameterType)
            && referentialParameters.containsKey(parameterName) && referentialParameters.get(parameterName) != null
            && parameterOfCurrentIAMayBeAffectedByCBR(parameterName)) {
            return Tuple2.apply(referentialParameters.get(parameterName), "text");
        }

        // A confirmed parameter keeps its own value even when a representative exists.
        if (!parameterAlreadyConfirmed && !defaultRepresentative.isEmpty() && ItepStringConstants.PARAM_TYPE_PARAMETER.equals(parameterType)) {
            return Tuple2.apply(defaultRepresentative, defaultRepresentativeValueType);
        }

        return Tuple2.apply(parameterValue, parameterValueType);
    }

    // loads the current interaction into the variables and lists and returns it as command
    private GetNextCommandResultImpl loadInteraction() {
        GetNextCommandResultImpl gncResult = new GetNextCommandResultImpl();

        // check if new TestCase has started at interaction index
        currentTestCaseID = automatedTestCaseSet.testCaseIDOfInteraction(currentInteractionIndex);
        // oldTestCaseID is null after a set switch, which forces the case to be loaded even when
        // IDs repeat across sets.
        if (oldTestCaseID == null || !oldTestCaseID.equals(currentTestCaseID)) {
            loadTestCase();
            newTestCaseStarted = true;
        }

        final List<String> parameterValues = new ArrayList<String>();
        final List<String> parameterValueTypes = new ArrayList<String>();

        mandatoryRefParameters = new ArrayList<String>();
        parameterNames = new ArrayList<String>();

        // set condition nodes
        final List<Node> localPreConditions = XMLHelpers.getChildrenByName(currentInteractionNode, "precondition");
        final List<Node> localPostConditions = XMLHelpers.getChildrenByName(currentInteractionNode, "postcondition");
        final List<Node> localAnyConditions = new ArrayList<Node>();
        localAnyConditions.addAll(localPreConditions);
        localAnyConditions.addAll(localPostConditions);
        condition.put("local-pre", localPreConditions);
        condition.put("local-post", localPostConditions);
        condition.put("local-any", localAnyConditions);
        gncResult.setPreconditions(Condition.nodesToQualifiedNames(localPreConditions));
        gncResult.setPostconditions(Condition.nodesToQualifiedNames(localPostConditions));

        // set parameter nodes
        final NodeList iaParameters = ((Element)currentInteractionNode).getElementsByTagName("parameter");
        for (int pIndex = 0; pIndex < iaParameters.getLength(); pIndex++) {
            final Node parameterNode = iaParameters.item(pIndex);
            final NamedNodeMap parameterAttrs = parameterNode.getAttributes();
            // The name, type and useType attributes are required on every parameter.
            final String parameterName = parameterAttrs.getNamedItem("name").getNodeValue();
            final String parameterType = parameterAttrs.getNamedItem("type").getNodeValue();
            final String parameterUseType = parameterAttrs.getNamedItem("useType").getNodeValue();

            final Tuple2<String, String> parameterValueAndType = getParameterValue(parameterNode);
            String parameterValue = parameterValueAndType._1;
            final String parameterValueType = parameterValueAndType._2;
            final String itepParameterName = getItepParameterName(parameterName, parameterUseType);

            // referential parameters will get @{} as characters put out
            if (ItepStringConstants.PARAM_USE_TYPE_CBR.equals(parameterUseType)) {
                if (!referentialParameters.containsKey(parameterName)) {
                    referentialParameters.put(parameterName, null);
                }
            } else
                // back parameters are additionally added to the list of
                // mandatory referential parameters
                if (ItepStringConstants.PARAM_USE_TYPE_CBR_M.equals(parameterUseType)) {
                if (!referentialParameters.containsKey(parameterName)) {
                    referentialParameters.put(parameterName, null);
                }

                // Mandatory names are tracked so that sendReturnCode and stopParallel can warn
                // with ITEP_W_MANDATORYCBR while any is still unset.
                if (!mandatoryRefParameters.contains(parameterName)) {
                    mandatoryRefParameters.add(parameterName);
                }
            } else

                // fill in referential parameter value from persistent map
                // containing the last assignment
                if (ItepStringConstants.PARAM_USE_TYPE_CBV.equals(parameterUseType)) {
                // The referential value is written into the protocol node and marked confirmed, so
                // the stored protocol records the value that was handed out.
                if (ItepStringConstants.PARAM_TYPE_PARAMETER.equals(parameterType) && parameterOfCurrentIAMayBeAffectedByCBR(parameterName)
                    && (referentialParameters.get(parameterName) != null)) {
                    parameterValue = referentialParameters.get(parameterName);
                    ((Element) parameterNode).getElementsByTagName("value").item(0).setTextContent(parameterValue);
                    parameterAttrs.getNamedItem("confirmed").setNodeValue("true");
                }
            }

            parameterNames.add(itepParameterName);
            parameterValues.add(parameterValue);
            parameterValueTypes.add(parameterValueType);
        }

        itepStringLists.put("%ParameterNames", new ItepStringList(parameterNames));
        itepStringLists.put("%ParameterValues", new ItepStringList(parameterValues));
        itepStringLists.put("%ParameterValueTypes", new ItepStringList(parameterValueTypes));

        // Counts the interactions of the current case up to the current index, which yields a
        // one-based position within the case. Example: a case spanning 3 to 6 with index 5 gives
        // 3.
        int iaPosInsideTC = 0;

        for (int iaIndex = 0; iaIndex <= currentInteractionIndex; iaIndex++) {
            // String.valueOf turns a missing case ID into "null" instead of failing in equals.
            String tmpTC = String.valueOf(automatedTestCaseSet.testCaseIDOfInteraction(iaIndex));
            if (currentTestCaseID.equals(tmpTC)) {
                iaPosInsideTC++;
            }
        }

        variables.setVariable("$InteractionNumber", String.valueOf(iaPosInsideTC));

        // set iA description and lists of iA descriptions and spec comments...
        final String iaDesc = XMLUtils.getChildTextValueByName(currentInteractionNode, "description");
        variables.setVariable("$InteractionDescription", iaDesc);

        // Collects the description texts of the interaction's ancestors, stopping at the enclosing
        // parameter combination.
        List<String> iaDescList = XMLHelpers.getSuperiorNodesContent(
            currentInteractionNode,
            "description",
            "parametercombination",
            true);
        itepStringLists.put("%CallSequenceDescriptions", new ItepStringList(iaDescList));

        List<String> iaSpecCommentList = XMLHelpers.getSuperiorNodesContent(
            currentInteractionNode,
            "remark",
            "parametercombination",
            true);
        itepStringLists.put("%CallSequenceSpecComments", new ItepStringList(iaSpecCommentList));

        // set command and interaction variables
        NamedNodeMap interactionAttrs = currentInteractionNode.getAttributes();
        // The command returned to the caller is the interaction's required name attribute; the
        // variables below change only when their attribute exists, so otherwise they keep the
        // previous interaction's value.
        gncResult.setCommand(interactionAttrs.getNamedItem("name").getNodeValue());
        if (interactionAttrs.getNamedItem("path") != null) {
            variables.setVariable("$InteractionPath", interactionAttrs.getNamedItem("path").getNodeValue());
        }
        if (interactionAttrs.getNamedItem("id") != null) {
            variables.setVariable("$InteractionID", interactionAttrs.getNamedItem("id").getNodeValue());
        }
        if (interactionAttrs.getNamedItem("uid") != null) {
            variables.setVariable("$InteractionUID", interactionAttrs.getNamedItem("uid").getNodeValue());
        }
        if (interactionAttrs.getNamedItem("type") != null) {
            variables.setVariable("$InteractionType", interactionAttrs.getNamedItem("type").getNodeValue());
        }
        if (interactionAttrs.getNamedItem("phase") != null) {
            variables.setVariable("$InteractionSequencePhase", interactionAttrs.getNamedItem("phase").getNodeValue());
        }

        final Element advancedContent =
            (Element)XMLHelpers.getChildByNameNullable(currentInteractionNode, "advancedContent");
        // Without advanced content both variables are emptied, so getAdvancedContent never reports
        // a previous interaction's data.
        if (advancedContent == null) {
            variables.setVariable("$InteractionExternalIdentifier", "");
            variables.setVariable("$InteractionAdvancedContentPath", "");
        } else {
            final String externalIdentifier = XMLUtils.getChildTextValueByName(advancedContent, "externalIdentifier");
            variables.setVariable("$InteractionExternalIdentifier", externalIdentifier);

            final String contentRelativePath = XMLUtils.getChildTextValueByName(advancedContent, "content");
            // A non-empty relative content path is resolved against the workspace directory; a
            // null or empty one gives "".
            final String contentPath =
                (contentRelativePath != null && !contentRelativePath.isEmpty()) ? new File(
                    workspace.workSpaceDir(),
                    contentRelativePath).getPath() : "";
            variables.setVariable("$InteractionAdvancedContentPath", contentPath);
        }

        // set parameters
        parameterNodes = ((Element)currentInteractionNode).getElementsByTagName("parameter");

        // set call sequence, sequence path and call sequence depth
        // variables
        List<String> callSeqList = XMLHelpers.getSuperiorNodesAttributes(
            currentInteractionNode,
            "name",
            "parametercombination",
            true);
        final List<String> callPathList = XMLHelpers.getSuperiorNodesAttributes(
            currentInteractionNode,
            "path",
            "parametercombination",
            true);
        itepStringLists.put("%CallSequence", new ItepStringList(callSeqList));

        List<String> callSeqIdList = XMLHelpers.getSuperiorNodesAttributes(
            currentInteractionNode,
            "id",
            "parametercombination",
            true);
        itepStringLists.put("%CallSequenceIDs", new ItepStringList(callSeqIdList));
        List<String> callSeqTypeList = XMLHelpers.getSuperiorNodesAttributes(
            currentInteractionNode,
            "type",
            "parametercombination",
            true);
        itepStringLists.put("%CallSequenceInteractionTypes", new ItepStringList(callSeqTypeList));
        final List<String> longCallSeqList = new ArrayList<String>();
        // Each long entry joins path and name with a dot unless the path is empty or ends with
        // "/". Examples: "Lib/Login" and "Enter" give "Lib/Login.Enter", "Lib/" gives "Lib/Enter",
        // and "" gives "Enter".
        for (int i = 0; i < callSeqList.size(); i++) {
            String longCallSeq = callPathList.get(i);
            if (longCallSeq.length() > 0 && longCallSeq.charAt(longCallSeq.length() - 1) != '/') {
                longCallSeq = longCallSeq + ".";
            }

            longCallSeq = longCallSeq + callSeqList.get(i);
            longCallSeqList.add(longCallSeq);
        }
        itepStringLists.put("%LongCallSequence", new ItepStringList(longCallSeqList));

        final int callSeqDepth = callSeqList.size();
        // Both call sequences are joined with the current $ListSeparator, so changing that
        // variable affects only later interactions.
        final String callSeq =
            XMLHelpers.listToSeparatedString(callSeqList, variables.getValue("$ListSeparator"));
        final String longCallSeq =
            XMLHelpers.listToSeparatedString(
                longCallSeqList,
                variables.getValue("$ListSeparator"));
        variables.setVariable("$CallSequenceDepth", String.valueOf(callSeqDepth));
        variables.setVariable("$CallSequence", callSeq);
        variables.setVariable("$LongCallSequence", longCallSeq);

        // set current parameter position to zero
        // currentParameterPos: for functions like getFirstParam to iterate through all parameters,
        // value of -1 is designed for init value
        currentParameterPos = 0;
        variables.setVariable("$ParameterUID", "");
        variables.setVariable("$ParameterType", "");
        variables.setVariable("$DataTypeName", "");
        variables.setVariable("$DataTypePath", "");

        // complete gncResult item and return it
        gncResult.setParameterNames(parameterNames);
        gncResult.setParameterValues(parameterValues);
        gncResult.setParameterValueTypes(parameterValueTypes);

        // feed interaction in map of remembered positions, add
        // interaction id to variable PositionID
        final String positionID = generateUniquePositionID();
        variables.setVariable("$PositionID", positionID);
        if (!rememberedPositions.containsKey(positionID)) {
            rememberedPositions.put(positionID, currentInteractionNode);
        }

        final String previousVerdict = interactionAttrs.getNamedItem("exec-verdict").getNodeValue();
        variables.setVariable("$Verdict", previousVerdict);

        // set currentInteractionExecuted according to verdict
        if (previousVerdict.equals("UNDEFINED") || previousVerdict.equals("SKIPPED")) {
            currentInteractionExecuted = false;
        } else {
            currentInteractionExecuted = true;
        }

        // dequeue latest IA if retCode not set...
        sendReturnCodeState.dequeue();

        // if in parallel mode, store interaction pointer and position
        if (parallelMode) {
            if (startOfParallelBlock.isEmpty()) {
                // The first interaction handed out in parallel mode marks the block start, and
                // jumps to earlier positions are then refused.
                startOfParallelBlock = positionID; // store the position ID of the first Interaction
            }
            if (!openInteractionList.contains(positionID) && !currentInteractionExecuted) {
                openInteractionList.add(positionID); // store the open Interactions of current test block
            }
        }

        String comment = "";
        final Node commentNode = XMLHelpers.getChildByNameNullable(currentInteractionNode, "comment");
        if (commentNode != null) {
            comment = commentNode.getTextContent();
        }
        // The previous execution comment, if any, becomes visible so that appendExecComment and
        // clients see the stored text.
        variables.setVariable("$ExecutionComment", comment);

        return gncResult;
    }

    /**
     * True when the name is referential and either no value position is recorded or the recorded
     * position is before the current one. This keeps the interaction that assigned the value, and
     * any earlier one, from being rewritten by it.
     */
    private boolean parameterOfCurrentIAMayBeAffectedByCBR(final String itepParameterName) {
        final UniquePosition uPos = generateUniquePosition();
        return referentialParameters.containsKey(itepParameterName)
            && (!refParamPositions.containsKey(itepParameterName) || refParamPositions.get(itepParameterName)
                .isBefore(uPos));
    }

    /**
     * Maps a return code to a verdict: 0 is PASS and a negative code is FAIL. A positive code
     * gives FAIL in strict mode for type "C" interactions; otherwise the minor fail behaviour
     * decides between PASS, SKIPPED and CHECK, and any other behaviour gives WARN. Example: 2 with
     * a non-strict mode and the CHECK behaviour gives "CHECK".
     */
    private String getVerdictFromRetCode(final int returnCode, final Node interaction) {
        NamedNodeMap interactionAttrs = interaction.getAttributes();

        // return code specific actions (verdict)
        String verdict = "";
        if (returnCode == 0) {
            verdict = "PASS";
        } else if (returnCode < 0) {
            verdict = "FAIL";
        } else {
            final String minorFailBehavior = variables.getValue("$MinorFailBehavior");
            final String minorFailBehaviorMode = variables.getValue("$MinorFailBehaviorMode");
            final String interactionType = interactionAttrs.getNamedItem("type").getNodeValue();
            // verdict depends on mode, interaction type and minor fail behavior
            if (ItepStringConstants.MINOR_FAIL_BEHAVIOR_MODE_STRICT.equals(minorFailBehaviorMode) && "C".equals(interactionType)) {
                verdict = "FAIL";
            } else if (ItepStringConstants.MINOR_FAIL_BEHAVIOR_PASS.equals(minorFailBehavior)) {
                verdict = "PASS";
            } else if (ItepStringConstants.MINOR_FAIL_BEHAVIOR_SKIP.equals(minorFailBehavior)) {
                verdict = "SKIPPED";
            } else if (ItepStringConstants.MINOR_FAIL_BEHAVIOR_CHECK.equals(minorFailBehavior)) {
                verdict = "CHECK";
            } else {
                verdict = "WARN";
            }
        }

        return verdict;
    }

    /*
     * sets return code of iA
     */
    public final ItepConstant sendReturnCode(final int returnCode) {
        lock();
        try {

            ItepConstant result = ItepConstant.ITEP_OK;
            // One timestamp is taken for both durations, so the case and interaction times end at
            // the same instant.
            long currentTimestamp = System.currentTimeMillis();

            if (!isInit) {
                return ItepConstant.ITEP_E_NOTINIT;
            }

            // no iA executed yet..
            if (currentInteractionIndex < 0) {
                // The index stays -1 until the first command of a set has been handed out.
                return ItepConstant.ITEP_E_NOIAEXECUTED;
            }

            // if user wants to end test with sendReturnCode
            // i.e. current Node == null
            if (currentInteractionNode == null) {
                endOfTest = true;
                variables.setVariable("$ParameterUID", "");
                variables.setVariable("$ParameterType", "");
                variables.setVariable("$DataTypeName", "");
                variables.setVariable("$DataTypePath", "");
                variables.setVariable("$TestCaseSetPath", "");

                return ItepConstant.ITEP_E_END;
            }

            // Read before setVerdictForNode overwrites it, so that a repeated return code can be
            // detected below.
            String previousVerdict =
                currentInteractionNode.getAttributes().getNamedItem("exec-verdict").getNodeValue();

            final String verdict = getVerdictFromRetCode(returnCode, currentInteractionNode);

            // set exec-verdict (for action)
            setVerdictForNode(currentInteractionNode, verdict);

            // store return code in variables for following treatment.
            variables.setVariable("$Verdict", verdict);

            // remove IA from openInteractionList in case sendReturnCode is called for a parallel IA
            if (parallelMode) {
                openInteractionList.remove(generateUniquePositionID());
            }

            currentInteractionExecuted = true;
            // queue the verdict for evaluation when user calls getNextCommand().
            sendReturnCodeState.queue(variables);

            if (mandatoryRefParameters != null && !mandatoryRefParameters.isEmpty()) {
                // The mandatory warning is set first and is not replaced below, so it wins over
                // ITEP_W_HAVERET.
                result = ItepConstant.ITEP_W_MANDATORYCBR;
            }

            boolean appendTimestamp = false;
            // if a verdict has already been set for the current iA, append the duration and warn the user
            if (!previousVerdict.equals("UNDEFINED") && !previousVerdict.equals("SKIPPED")) {
                appendTimestamp = true;
                // return warning only once
                if (ItepConstant.ITEP_OK.equals(result)){
                    result = ItepConstant.ITEP_W_HAVERET;
                }

            }

            if (autoExecutionTimestampTC) {
                Node currentTestCaseNode = currentInteractionNode;
                // Walks up to the enclosing parameter combination, which must exist, since the
                // case duration is stored in its first duration element.
                while (!currentTestCaseNode.getNodeName().equals("parametercombination")) {
                    currentTestCaseNode = currentTestCaseNode.getParentNode();
                }
                Node durationNode =
                    ((Element)currentTestCaseNode).getElementsByTagName("duration").item(0);
                // Elapsed time since the TestCase started. Example: a start at 10000 ms and now at
                // 13500 ms give "3500"; it already holds the time of a repeated return code.
                Long timestamp = currentTimestamp - executionTimestampTC;
                durationNode.getAttributes().getNamedItem("value").setNodeValue(timestamp.toString());
            }

            if (autoExecutionTimestampIA) {
                Long timestamp = currentTimestamp - executionTimestampIA;
                // A repeated return code adds to the stored duration. Example: a stored "2000"
                // plus 500 ms since the previous return code gives "2500".
                if (appendTimestamp) {
                    timestamp = timestamp + Long.valueOf(((Element)currentInteractionNode).getElementsByTagName("duration")
                            .item(0).getAttributes().getNamedItem("value").getNodeValue());
                }
                ((Element) currentInteractionNode).getElementsByTagName("duration").item(0).getAttributes()
                        .getNamedItem("value").setNodeValue(timestamp.toString());
                // A repeated return code appends only the time since this one.
                executionTimestampIA = currentTimestamp;
            }

            return result;

        } finally {
            unlock();
        }
    }

    /*
     * sends extended return code including minor fail behavior, minor error level and minor fail behavior mode
     */
    public final ItepConstant sendExtendedReturnCode(
        final int returnCode,
        final int minorFailBehavior,
        final int minorErrorLevel,
        final int minorFailBehaviorMode) {
        // Sets the three minor settings through the public setVariable, so they are validated,
        // then sends the return code with them, and restores the old values in every case. A
        // setting that is rejected skips sendReturnCode, returns ITEP_E_UNEXPECTED and logs the
        // three result names. The nested public calls work because the lock is reentrant.
        lock();
        try {
            if (!isInit) {
                return ItepConstant.ITEP_E_NOTINIT;
            }

            // remember failbehavior and errorlevels to restore them afterwards
            final String oldMinorFailBehavior = variables.getValue("$MinorFailBehavior");
            final String oldMinorErrorLevel = variables.getValue("$MinorErrorLevel");
            final String oldMinorFailBehaviorMode = variables.getValue("$MinorFailBehaviorMode");
            final ItepConstant mfbResult =
                setVariable("$MinorFailBehavior", String.valueOf(minorFailBehavior));
            final ItepConstant melResult = setVariable("$MinorErrorLevel", String.valueOf(minorErrorLevel));
            final ItepConstant mfbmResult =
                setVariable("$MinorFailBehaviorMode", String.valueOf(minorFailBehaviorMode));

            // set return code of last iA
            ItepConstant srcResult = ItepConstant.ITEP_E_UNEXPECTED;
            if (mfbResult.equals(ItepConstant.ITEP_OK) && melResult.equals(ItepConstant.ITEP_OK)
                && mfbmResult.equals(ItepConstant.ITEP_OK)) {
                srcResult = sendReturnCode(returnCode);
            } else {
                internalLog(
                    ItepConstant.ITEP_E_UNEXPECTED.number,
                    "sendExtendedReturnCode",
                    "setVariableResults: "
                        + mfbResult.name()
                        + "/"
                        + melResult.name()
                        + "/"
                        + mfbmResult.name(),
                        "");
            }

            // reset failbehavior
            variables.setVariable("$MinorFailBehavior", oldMinorFailBehavior);
            variables.setVariable("$MinorErrorLevel", oldMinorErrorLevel);
            variables.setVariable("$MinorFailBehaviorMode", oldMinorFailBehaviorMode);

            return srcResult;

        } finally {
            unlock();
        }
    }

    /**
     * Only a verdict element whose value is UNDEFINED is overwritten, so verdicts already given
     * survive. The node must have a verdict child.
     */
    private static void setVerdictForUndefinedNode(final Node node, final String result) {
        Node verdictNode = XMLHelpers.getChildByNameNullable(node, "verdict");
        String previousVerdict = verdictNode.getAttributes().getNamedItem("value").getNodeValue();
        if ( "UNDEFINED".equals(previousVerdict)) {
            setVerdictForNode(node, result);
        }
    }

    /**
     * Writes the verdict into the exec-verdict attribute and into the verdict child's value and
     * time, the time formatted as "yyyy-MM-dd HH:mm:ss" in local time. A node with attributes must
     * carry exec-verdict, and a verdict child must carry value and time.
     */
    private static void setVerdictForNode(final Node node, final String result) {
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Calendar rightNow = Calendar.getInstance();
        if (node.hasAttributes()) {
            node.getAttributes().getNamedItem("exec-verdict").setNodeValue(result);
        }
        if (node.hasChildNodes()) {
            Node verdictNode = XMLHelpers.getChildByNameNullable(node, "verdict");
            if (verdictNode != null) {
                verdictNode.getAttributes().getNamedItem("value").setNodeValue(result);
                verdictNode.getAttributes().getNamedItem("time").setNodeValue(dateFormater.format(rightNow.getTime()));
            }
        }
    }

    /**
     * The verdict with the highest position in the priority list wins. Example: PASS, CHECK and
     * WARN give CHECK. An empty list gives "", and a verdict not in the list is never chosen.
     */
    private static String findTopPriorityVerdict(final List<String> verdicts) {
        final List<String> verdictPrios = new ArrayList<String>();
        verdictPrios.add(0, "");
        verdictPrios.add(1, "SKIPPED");
        verdictPrios.add(2, "WARN");
        verdictPrios.add(3, "PASS");
        verdictPrios.add(4, "CHECK");
        verdictPrios.add(5, "UNDEFINED");
        verdictPrios.add(6, "FAIL");
        verdictPrios.add(7, "BLOCKED");
        String result = "";

        for (int vIndex = 0; vIndex < verdicts.size(); vIndex++) {
            final String curVerdict = verdicts.get(vIndex);
            if (verdictPrios.indexOf(curVerdict) > verdictPrios.indexOf(result)) {
                result = curVerdict;
            }
        }
        return result;
    }

    /**
     * Recurses through interaction and step children, writing the highest child verdict onto every
     * node that has such children; a node without them reports its own exec-verdict, and a node
     * with no children at all gives "".
     */
    private String propagateVerdicts(final Node node) {
        String result = "";
        List<String> childVerdicts = new ArrayList<String>();
        if (node.hasChildNodes()) {
            final NodeList nodeList = node.getChildNodes();
            for (int nlIndex = 0; nlIndex < nodeList.getLength(); nlIndex++) {
                String currentNodeName = nodeList.item(nlIndex).getNodeName();
                if ("interaction".equals(currentNodeName) || "step".equals(currentNodeName)) {
                    childVerdicts.add(propagateVerdicts(nodeList.item(nlIndex)));
                }
            }
            if (childVerdicts.isEmpty()) {
                result = node.getAttributes().getNamedItem("exec-verdict").getNodeValue();
            } else {
                result = findTopPriorityVerdict(childVerdicts);
                setVerdictForNode(node, result);
            }

        }
        return result;
    }

    /**
     * Only runs while a set protocol is active. It rolls up each test case's verdict, sets the set
     * verdict to the highest of them, and writes the set protocol and then the main protocol. An
     * IOException is logged and reported as false; without an active set it reports true.
     */
    private boolean finishCurrentTestCaseSet() {
        if (tcsProtocol.isActive()) {
            final List<String> testCaseVerdicts = new ArrayList<String>();
            final Map<String, String> testCase2Verdicts = new HashMap<String, String>();

            final String testCaseSetId = testCaseSets.get(currentTCSIndex);
            final NodeList testCases = tcsProtocol.getParameterCombinationNodes();
            for (int tcIndex = 0; tcIndex < testCases.getLength(); tcIndex++) {
                final String topLevelVerdict = propagateVerdicts(testCases.item(tcIndex));
                testCaseVerdicts.add(topLevelVerdict);
                testCase2Verdicts.put(testCases.item(tcIndex).getAttributes().getNamedItem("id").getNodeValue(), topLevelVerdict);
                // propagateVerdicts writes cases that have interaction or step children; this call
                // also gives the remaining cases their own verdict while it is still UNDEFINED.
                setVerdictForUndefinedNode(testCases.item(tcIndex), topLevelVerdict);
            }
            testCaseSetVerdicts.put(testCaseSetId, findTopPriorityVerdict(testCaseVerdicts));
            try {
                tcsProtocol.writeToFile();
                writeBackToMainProtocol(testCase2Verdicts);
            } catch (final IOException exc) {
                LOGGER.log(Level.SEVERE, "could not write changes", exc);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the finished set into the main protocol. It writes the case and set verdicts, the UDF
     * values, the parameter values, each case duration, the summed set duration and the global
     * condition values, and then saves the main protocol file. Main protocol cases are matched by
     * their id attribute, and every case in the set protocol must have a match.
     */
    private void writeBackToMainProtocol(final Map<String, String> testCase2Verdicts) throws IOException {

        final NodeList iTorxMainProtocolPCNodes = mainProtocol.getParameterCombinationNodes();
        final Map<String, Node> iTorxMainProtocolPCs = new HashMap<String, Node>();
        for (int pcIndex = 0; pcIndex < iTorxMainProtocolPCNodes.getLength(); pcIndex++) {
            final Node pcNode = iTorxMainProtocolPCNodes.item(pcIndex);
            final String pcID = pcNode.getAttributes().getNamedItem("id").getNodeValue();
            iTorxMainProtocolPCs.put(pcID, pcNode);
        }

        // write back verdicts and duration
        final Element testCaseSet = mainProtocol.getCurrentTestCaseSetNode();

        for (final Map.Entry<String, String> entry : testCase2Verdicts.entrySet()) {
            setVerdictForNode(iTorxMainProtocolPCs.get(entry.getKey()), entry.getValue());
        }

        setVerdictForNode(testCaseSet, testCaseSetVerdicts.get(testCaseSets.get(currentTCSIndex)));

        // write UDF values
        long testCaseSetDuration = 0;
        final NodeList execLogTestCases = tcsProtocol.getParameterCombinationNodes();
        for (int tcIndex = 0; tcIndex < execLogTestCases.getLength(); tcIndex++) {
            Node execLogTestCase = execLogTestCases.item(tcIndex);
            String tcID = XMLHelpers.getNullSafeAttributeByName(execLogTestCase, "id");
            // Every UserDefinedField found below the case is copied by label into each
            // UserDefinedFields group below the matching main protocol case; labels without a
            // match are ignored.
            final NodeList udfNodes = XMLHelpers.findNamedChildNodesRecursive(execLogTestCase, "UserDefinedField");
            for (int udfIndex = 0; udfIndex < udfNodes.getLength(); udfIndex++) {
                Element udf = (Element)udfNodes.item(udfIndex);
                String udfName = udf.getAttribute("label");
                String udfValue = udf.getAttribute("value");
                final NodeList mainProtocolUDFNodes =
                    XMLHelpers.findNamedChildNodesRecursive(iTorxMainProtocolPCs.get(tcID), "UserDefinedFields");
                for (int i = 0; i < mainProtocolUDFNodes.getLength(); i++) {
                    Node mainProtocolUDFNode =
                        XMLHelpers.findFirstAttributedNamedChildNode(
                            mainProtocolUDFNodes.item(i),
                            "UserDefinedField",
                            "label",
                            udfName);
                    if (mainProtocolUDFNode != null) {
                        mainProtocolUDFNode.getAttributes().getNamedItem("value").setNodeValue(udfValue);
                    }
                }
            }

            // write CBR values
            final List<Node> execLogParameterNodes = XMLHelpers.getChildrenByName(execLogTestCase, "parameter");
            for (Node parameterNode : execLogParameterNodes) {
                final String parameterName = XMLHelpers.getNullSafeAttributeByName(parameterNode, "name");
                final String parameterValue = XMLHelpers.getNullSafeAttributeByName(parameterNode, "value");
                final String parameterConfirmed =
                    XMLHelpers.getNullSafeAttributeByName(parameterNode, "confirmed");
                final String parameterType =
                    XMLHelpers.getNullSafeAttributeByName(parameterNode, "type");

                final Node mainProtocolParameterNode =
                    XMLHelpers.findFirstAttributedNamedChildNode(
                        iTorxMainProtocolPCs.get(tcID),
                        "parameter",
                        "name",
                        parameterName);
                mainProtocolParameterNode.getAttributes().getNamedItem("value").setNodeValue(parameterValue);
                mainProtocolParameterNode.getAttributes().getNamedItem("parent-value").setNodeValue(parameterValue);
                mainProtocolParameterNode.getAttributes().getNamedItem("confirmed").setNodeValue(parameterConfirmed);
                mainProtocolParameterNode.getAttributes().getNamedItem("type").setNodeValue(parameterType);
            }

            final String durationValue =
                ((Element) execLogTestCase).getElementsByTagName("duration").item(0).getAttributes()
                .getNamedItem("value").getNodeValue();
            // Example: cases with durations "1200" and "800" give the set duration "2000".
            testCaseSetDuration += Long.parseLong(durationValue);
            Node durationMainProtocol = XMLHelpers.getChildByNameNullable(iTorxMainProtocolPCs.get(tcID), "duration");
            durationMainProtocol.getAttributes().getNamedItem("value").setNodeValue(durationValue);
        }
        Node testCaseSetDurationNode = XMLHelpers.getChildByNameNullable(testCaseSet, "duration");
        testCaseSetDurationNode.getAttributes().getNamedItem("value").setNodeValue(Long.toString(testCaseSetDuration));

        // write back global condition (global-any)
        final List<Node> globalConditions = condition.get("global-any");
        if (globalConditions != null) {
            for (int cIndex = 0; cIndex < globalConditions.size(); cIndex++) {
                Element globCond = (Element)globalConditions.get(cIndex);
                String conditionType = globCond.getNodeName();
                Node globCondMainProtocol =
                    XMLHelpers.findFirstAttributedNamedChildNode(
                        testCaseSet,
                        conditionType,
                        "name",
                        globCond.getAttribute("name"));
                if (globCondMainProtocol != null) {
                    globCondMainProtocol.getAttributes().getNamedItem("value").setNodeValue(
                        globCond.getAttribute("value"));
                }
            }
        }

        // A failed write becomes an IOException, so finishCurrentTestCaseSet reports false.
        if (!updateMainProtocol()) {
            throw new IOException("could not write the main protocol");
        }

        // The property defaults to "FALSE"; any casing of "TRUE" writes the workspace back after
        // every set instead of only at shutdown.
        if (System.getProperty("itep.sync.protocol.after.each.tcs", "FALSE").equalsIgnoreCase("TRUE")) {
            mainProtocol.writeBackWorkspace();
        }
    }

    /**
     * Handles the queued verdict first so that skip behaviours still apply, finishes and writes
     * the current set and the workspace, then clears all run state and removes the shutdown hook.
     * Failing to write the set gives ITEP_E_UNEXPECTED, and failing to delete the workspace files
     * gives ITEP_W_WORKSPACE, which replaces it.
     */
    public final ItepConstant shutdown() {
        lock();
        try {
            if (!isInit) {
                return ItepConstant.ITEP_E_NOTINIT;
            }

            ItepConstant result = ItepConstant.ITEP_OK;

            reactOnPreviousVerdict();

            if (!finishCurrentTestCaseSet()) {
                result = ItepConstant.ITEP_E_UNEXPECTED;
            }

            // The workspace is written back even when finishing the set failed.
            mainProtocol.writeBackWorkspace();

            parallelMode = false;
            openInteractionList = new ArrayList<String>();
            startOfParallelBlock = "";
            isInit = false;
            try {
                if (!workspace.resetAndDeleteFiles()){
                    result = ItepConstant.ITEP_W_WORKSPACE;
                }
            } catch(final Exception e){
                result = ItepConstant.ITEP_W_WORKSPACE;
            }
            inputPaths = null;
            currentInteractionIndex = -1;
            endOfTest = false;
            abortTestExecution = false;
            tcsProtocol.reset();
            mainProtocol.reset();
            initializeConditions();
            conditionPos = null;
            automatedTestCaseSet.reset();
            // A null testCaseSets tells the shutdown hook that the protocols were already written
            // back.
            testCaseSets = null;
            variables.reset();
            resetItepStringLists();
            internalLog(result.number, "shutdown", "", "");
            removeShutdownHook();
            return result;
        } finally {
            unlock();
        }
    }

    /**
     * Remove the shutdownHook, because it is no longer necessary after the workspace has finished its work. The
     * shutdownHook is saved into a variable, and will be set as null after the workspace has finished its work
     *
     */
    private void removeShutdownHook(){
        // removeShutdownHook throws IllegalStateException once the JVM is already shutting down;
        // the field then keeps the hook and init does not register another.
        if(shutdownHook != null){
            try
            {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                shutdownHook = null;
            }
            catch(final IllegalStateException ex)
            {
                LOGGER.log(Level.SEVERE,"Remove shutdownHook: Unexpected throwable:",ex);
            }
        }
    }

    /**
     * An inactive main protocol counts as success, so there is nothing to write.
     */
    private boolean updateMainProtocol() {
        try {
            return !mainProtocol.isActive() || mainProtocol.writeToFile();
        } catch (final IOException e) {
            LOGGER.log(Level.SEVERE, "could not write back main protocol during shutdown", e);
            return false;
        }
    }

    /**
     * The checks run in order: init, null name, unknown name. Only a known variable yields a value
     * together with ITEP_OK.
     */
    public final GetVariableResult getVariable(final String variableName) {
        lock();
        try {
            final GetVariableResultImpl gvResult = new GetVariableResultImpl();

            if (!isInit) {
                gvResult.setResult(ItepConstant.ITEP_E_NOTINIT);
                return gvResult;
            }

            if (variableName == null) {
                gvResult.setResult(ItepConstant.ITEP_E_NULLPOINTER);
                return gvResult;
            }

            if (!variables.hasVariable(variableName)) {
                gvResult.setResult(ItepConstant.ITEP_E_NOTFOUND);
                return gvResult;
            }

            gvResult.setValue(variables.getValue(variableName));
            gvResult.setResult(ItepConstant.ITEP_OK);

            return gvResult;

        } finally {
            unlock();
        }
    }

    /**
     * A name starting with "$" must already exist, so clients can create only names without that
     * prefix. Example: an unknown "$Foo" gives ITEP_E_UNEXPECTED while "Foo" is passed on. The
     * empty check comes first because charAt(0) needs a character; read-only variables give
     * ITEP_E_READONLY.
     */
    public final ItepConstant setVariable(final String variableName, final String variableValue) {
        lock();
        try {
            if (!isInit) {
                return ItepConstant.ITEP_E_NOTINIT;
            }

            if (variableName == null || variableValue == null) {
                return ItepConstant.ITEP_E_NULLPOINTER;
            }

            if (variableName.isEmpty()) {
                return ItepConstant.ITEP_E_UNEXPECTED;
            }

            if (!variables.hasVariable(variableName) && (Character.valueOf('$').equals(variableName.charAt(0)))) {
                return ItepConstant.ITEP_E_UNEXPECTED;
            }

            if (variables.isReadOnly(variableName)) {
                return ItepConstant.ITEP_E_READONLY;
            }

            return variables.setVariable(variableName, variableValue);
        } finally {
            unlock();
        }
    }

    /**
     * Works without init, so the file encoding can be chosen before init parses any protocol; the
     * type is compared case-insensitively, and an unknown type gives ITEP_E_UNEXPECTED.
     */
    public final ItepConstant setEncoding(final String type, final String encoding) {
        lock();
        try {
            if (type == null || encoding == null) {
                return ItepConstant.ITEP_E_NULLPOINTER;
            }
            if ("".equals(encoding)) {
                return ItepConstant.ITEP_E_UNEXPECTED;
            }
            if ("string".equals(type.toLowerCase(Locale.ENGLISH))) {
                return ItepConstant.ITEP_OK;
            } else
                if ("file".equals(type.toLowerCase(Locale.ENGLISH))) {
                return variables.setVariable("$_FileEncoding", encoding);
            } else
                if ("both".equals(type.toLowerCase(Locale.ENGLISH))) {
                // string encoding is ignored, only the file encoding is set
                return variables.setVariable("$_FileEncoding", encoding);
            } else {
                return ItepConstant.ITEP_E_UNEXPECTED;
            }

        } finally {
            unlock();
        }
    }

    /**
     * The string scope is always reported as "UTF-16" and the file scope as $_FileEncoding in
     * upper case; any other scope sets ITEP_E_UNEXPECTED.
     */
    public final GetEncodingResult getEncoding(final String scope) {
        lock();
        try {
            final GetEncodingResultImpl geResult = new GetEncodingResultImpl();

            if (scope == null) {
                geResult.setResult(ItepConstant.ITEP_E_NULLPOINTER);
                return geResult;
            }

            if ("string".equals(scope.toLowerCase(Locale.ENGLISH))) {
                geResult.setValue("UTF-16");
                return geResult;
            } else if ("file".equals(scope.toLowerCase(Locale.ENGLISH))) {
                geResult.setValue(variables.getValue("$_FileEncoding").toUpperCase(Locale.ENGLISH));
                return geResult;
            }

            geResult.setResult(ItepConstant.ITEP_E_UNEXPECTED);

            return geResult;

        } finally {
            unlock();
        }
    }

    /**
     * Advances the pointer for a key such as "local-pre" and returns that condition's qualified
     * name and state. The pointer grows even when the end is passed, so later calls keep answering
     * ITEP_E_NOTFOUND until a getFirst call resets it. Example: with two conditions the pointers 0
     * and 1 succeed and 2 does not.
     */
    private GetConditionResult getAnyCondition(final boolean isGlobal, final String condType) {
        final String conditionKey = (isGlobal ? "global" : "local") + "-" + condType.toLowerCase(Locale.ENGLISH);
        final GetConditionResultImpl gcResult = new GetConditionResultImpl();
        if (!isInit) {
            gcResult.setResult(ItepConstant.ITEP_E_NOTINIT);
            return gcResult;
        }

        if (currentInteractionNode == null) {
            gcResult.setResult(ItepConstant.ITEP_E_NOIAEXECUTED);
            return gcResult;
        }

        // Sets new position in condition NodeList Map
        conditionPos.put(conditionKey, conditionPos.get(conditionKey) + 1);

        // Fetch current condition Node for current position and current condition Type.
        if (condition.get(conditionKey) == null) {
            gcResult.setResult(ItepConstant.ITEP_E_NOTFOUND);
            return gcResult;
        }
        if (condition.get(conditionKey).size() <= conditionPos.get(conditionKey)) {
            gcResult.setResult(ItepConstant.ITEP_E_NOTFOUND);
            return gcResult;
        }
        final Node currentConditionNode = condition.get(conditionKey).get(conditionPos.get(conditionKey));

        // Fill GetConditionResultImpl and return it
        final Condition currentCondition = new Condition(currentConditionNode);
        gcResult.setName(currentCondition.qualifiedName());
        gcResult.setState(currentCondition.state());
        return gcResult;
    }

    // returns the qualified names of the global preconditions of the current TestCaseSet
    public final String[] getGlobalPreConditions() {
        lock();
        try {
            final List<Node> conditions = condition.get("global-pre");
            return Condition.nodesToQualifiedNames(conditions).toArray(new String[conditions.size()]);
        } finally {
            unlock();
        }
    }

    public final String[] getGlobalPostConditions() {
        lock();
        try {
            final List<Node> conditions = condition.get("global-post");
            return Condition.nodesToQualifiedNames(conditions).toArray(new String[conditions.size()]);
        } finally {
            unlock();
        }
    }

    /**
     * conditionPos is null before init and after shutdown, so the reset is skipped and the
     * following call reports ITEP_E_NOTINIT.
     */
    public final GetConditionResult getFirstGlobalPreCondition() {
        lock();
        try {
            // Reset position pointer, so that the following call returns the first condition
            if (conditionPos != null) {
                conditionPos.put("global-pre", -1);
            }
            return getNextGlobalPreCondition();
        } finally {
            unlock();
        }
    }

    public final GetConditionResult getNextGlobalPreCondition() {
        lock();
        try {
            return getAnyCondition(true, "pre");
        } finally {
            unlock();
        }
    }

    public final GetConditionResult getFirstGlobalPostCondition() {
        lock();
        try {
            if (conditionPos != null) {
                conditionPos.put("global-post", -1);
            }
            return getNextGlobalPostCondition();
        } finally {
            unlock();
        }
    }

    public final GetConditionResult getNextGlobalPostCondition() {
        lock();
        try {
            return getAnyCondition(true, "post");
        } finally {
            unlock();
        }
    }

    // resets the position pointer to iterate through all conditions of the current interaction
    public final GetConditionResult getFirstPreCondition() {
        lock();
        try {
            if (conditionPos != null) {
                conditionPos.put("local-pre", -1);
            }
            return getNextPreCondition();
        } finally {
            unlock();
        }
    }

    public final GetConditionResult getNextPreCondition() {
        lock();
        try {
            return getAnyCondition(false, "pre");
        } finally {
            unlock();
        }
    }

    public final GetConditionResult getFirstPostCondition() {
        lock();
        try {
            if (conditionPos != null) {
                conditionPos.put("local-post", -1);
            }
            return getNextPostCondition();
        } finally {
            unlock();
        }
    }

    public final GetConditionResult getNextPostCondition() {
        lock();
        try {
            return getAnyCondition(false, "post");
        } finally {
            unlock();
        }
    }

    /**
     * Finds the first condition under the key whose qualified name equals condName and writes its
     * value attribute. ITEP_C_TRUE becomes "TRUE", ITEP_C_FALSE becomes "FALSE", and any other
     * number becomes "UNDEFINED". Only the pre and post keys are used, and an unknown name gives
     * ITEP_E_NOTFOUND.
     */
    private ItepConstant setAnyCondition(
        final boolean isGlobal,
        final String type,
        final String condName,
        final int condValue) {
        if (!isInit) {
            return ItepConstant.ITEP_E_NOTINIT;
        }

        if (condName == null) {
            return ItepConstant.ITEP_E_NULLPOINTER;
        }

        if (currentInteractionNode == null) {
            return ItepConstant.ITEP_E_NOIAEXECUTED;
        }

        final String conditionKey = (isGlobal ? "global" : "local") + "-" + type;
        Node conditionNode = null;
        final List<Node> conditions = condition.get(conditionKey);
        if (conditions == null) {
            return ItepConstant.ITEP_E_NOTFOUND;
        }
        for (int gcIndex = 0; gcIndex < conditions.size(); gcIndex++) {
            Condition cond = new Condition(conditions.get(gcIndex));
            if (cond.qualifiedName().equals(condName)) {
                conditionNode = conditions.get(gcIndex);
                break;
            }
        }
        if (conditionNode == null) {
            return ItepConstant.ITEP_E_NOTFOUND;
        }

        String conditionValue = "UNDEFINED";
        if (condValue == ItepConstant.ITEP_C_TRUE.number) {
            conditionValue = "TRUE";
        } else if (condValue == ItepConstant.ITEP_C_FALSE.number) {
            conditionValue = "FALSE";
        }
        conditionNode.getAttributes().getNamedItem("value").setNodeValue(conditionValue);
        return ItepConstant.ITEP_OK;
    }

    public final ItepConstant setPreCondition(final String condName, final int condValue) {
        lock();
        try {

            return setAnyCondition(false, "pre", condName, condValue);

        } finally {
            unlock();
        }
    }

    public final ItepConstant setPostCondition(final String condName, final int condValue) {
        lock();
        try {

            return setAnyCondition(false, "post", condName, condValue);

        } finally {
            unlock();
        }
    }

    public final ItepConstant setGlobalPreCondition(final String condName, final int condValue) {
        lock();
        try {

            return setAnyCondition(true, "pre", condName, condValue);

        } finally {
            unlock();
        }
    }

    public final ItepConstant setGlobalPostCondition(final String condName, final int condValue) {
        lock();
        try {

            return setAnyCondition(true, "post", condName, condValue);

        } finally {
            unlock();
        }
    }

    /**
     * Reads a spec or exec UDF of the loaded set by name, with the location compared
     * case-insensitively. An unknown location or name gives ITEP_E_NOTFOUND; the mandatory flag is
     * set only when mustField is exactly "true".
     */
    public final GetUDFResult getUDF(final String name, final String location) {
        lock();
        try {
            final GetUDFResultImpl guResult = new GetUDFResultImpl();

            if (!isInit) {
                guResult.setResult(ItepConstant.ITEP_E_NOTINIT);
                return guResult;
            }

            if (currentInteractionNode == null) {
                guResult.setResult(ItepConstant.ITEP_E_NOIAEXECUTED);
                return guResult;
            }

            if ((name == null) || (location == null)) {
                guResult.setResult(ItepConstant.ITEP_E_NULLPOINTER);
                return guResult;
            }

            final Node udfNode;
            if ("spec".equals(location.toLowerCase(Locale.ENGLISH))) {
                // UDF with spec location, will be loaded for actual testCaseSet
                udfNode = automatedTestCaseSet.getSpecUDFNode(name);
                if (udfNode == null) {
                    guResult.setResult(ItepConstant.ITEP_E_NOTFOUND);
                    return guResult;
                }
            } else if ("exec".equals(location.toLowerCase(Locale.ENGLISH))) {
                udfNode = automatedTestCaseSet.getExecUDFNode(name);
                if (udfNode == null) {
                    guResult.setResult(ItepConstant.ITEP_E_NOTFOUND);
                    return guResult;
                }
            } else {
                guResult.setResult(ItepConstant.ITEP_E_NOTFOUND);
                return guResult;
            }
            guResult.setValue(udfNode.getAttributes().getNamedItem("value").getNodeValue());
            final Node mustfield = udfNode.getAttributes().getNamedItem("mustField");
            if (mustfield != null && "true".equals(mustfield.getNodeValue())) {
                guResult.setMandatory(ItepConstant.ITEP_C_TRUE);
            }

            return guResult;

        } finally {
            unlock();
        }
    }

    /**
     * Lists the UDF names for "spec" or "exec"; unlike getUDF, an unknown location gives
     * ITEP_E_UNEXPECTED here.
     */
    public final GetUDFListResult getUDFList(final String location) {
        lock();
        try {
            final GetUDFListResultImpl gulResult = new GetUDFListResultImpl();

            if (!isInit) {
                gulResult.setResult(ItepConstant.ITEP_E_NOTINIT);
                return gulResult;
            }

            if (currentInteractionNode == null) {
                gulResult.setResult(ItepConstant.ITEP_E_NOIAEXECUTED);
                return gulResult;
            }

            if (location == null) {
                gulResult.setResult(ItepConstant.ITEP_E_NULLPOINTER);
                return gulResult;
            }

            final Set<String> udfNames;
            if ("spec".equals(location.toLowerCase(Locale.ENGLISH))) {

                udfNames = automatedTestCaseSet.getSpecUDFNames();

            } else if ("exec".equals(location.toLowerCase(Locale.ENGLISH))) {

                udfNames = automatedTestCaseSet.getExecUDFNames();

            } else {

                gulResult.setResult(ItepConstant.ITEP_E_UNEXPECTED);

                return gulResult;

            }

            gulResult.setUdfNames(new ArrayList<String>(udfNames));

            return gulResult;

        } finally {
            unlock();
        }
    }

    /**
     * Sets an exec UDF according to its type. Text fields take any value. List fields take only
     * one of their possible values, otherwise ITEP_E_NOTFOUND. Checkboxes take "true" or "false"
     * in any casing and store lower case. The stored value is then copied into the exec UDF node
     * and into the current test case's UserDefinedFields.
     */
    public final ItepConstant setUDF(final String name, final String value) {
        lock();
        try {
            if (!isInit) {
                return ItepConstant.ITEP_E_NOTINIT;
            }

            if (currentInteractionNode == null) {
                return ItepConstant.ITEP_E_NOIAEXECUTED;
            }

            if (name == null || value == null) {
                return ItepConstant.ITEP_E_NULLPOINTER;
            }

            final Node execUDFNode = automatedTestCaseSet.getExecUDFNode(name);
            if (execUDFNode == null) {
                return ItepConstant.ITEP_E_NOTFOUND;
            }
            final String udfType = execUDFNode.getAttributes().getNamedItem("type").getNodeValue();

            if (ItepStringConstants.UDF_TYPE_TEXTFIELD.equals(udfType)){
                automatedTestCaseSet.setCustomFieldValue(name, value);
            } else if (ItepStringConstants.UDF_TYPE_LIST.equals(udfType)) {

                // The possible values come from the exec-udfs of the first parameter combination
                // that shares the uid of the set's first combination.
                final NodeList paramCombNodes = tcsProtocol.getParameterCombinationNodes();
                final Node firstParamCombNode = paramCombNodes.item(0);

                final String tcUID = XMLHelpers.getNullSafeAttributeByName(firstParamCombNode, "uid");

                final Node paramCombNodeWithUID = tcsProtocol.findFirstParameterCombinationWithUID(tcUID);

                final Node execUdfsNode = XMLHelpers.getChildByNameNullable(paramCombNodeWithUID, "exec-udfs");
                final Node udfsNode = XMLHelpers.getChildByNameNullable(execUdfsNode, "UserDefinedFields");
                final Node udfNode =
                    XMLHelpers.findFirstAttributedNamedChildNode(udfsNode, "UserDefinedField", "label",name);

                final List<Node> udfExecNodes = XMLHelpers.getChildrenByName(udfNode, "possibleValue");
                final List<String> possibleValues = new ArrayList<String>();
                for (int nlIndex = 0; nlIndex < udfExecNodes.size(); nlIndex++){
                    possibleValues.add(udfExecNodes.get(nlIndex).getTextContent());
                }

                if(possibleValues.contains(value)){
                    automatedTestCaseSet.setCustomFieldValue(name, value);
                } else {
                    return ItepConstant.ITEP_E_NOTFOUND;
                }

            } else if (ItepStringConstants.UDF_TYPE_CHECKBOX.equals(udfType)) {
                if ("true".equals(value.toLowerCase(Locale.ENGLISH))){
                    automatedTestCaseSet.setCustomFieldValue(name, "true");
                } else if ("false".equals(value.toLowerCase(Locale.ENGLISH))){
                    automatedTestCaseSet.setCustomFieldValue(name, "false");
                } else {
                    return ItepConstant.ITEP_E_UNEXPECTED;
                }
            } else {
                return ItepConstant.ITEP_E_NOTFOUND;
            }

            // The value is read back from automatedTestCaseSet, so the XML receives whatever
            // setCustomFieldValue stored.
            final Node currentExecUDF = automatedTestCaseSet.getExecUDFNode(name);

            String currentUDFValue = automatedTestCaseSet.getCustomFieldValue(name);
            currentExecUDF.getAttributes().getNamedItem("value").setNodeValue(currentUDFValue);

            final Node udfsNode =
                XMLHelpers.getChildByNameNullable(automatedTestCaseSet.currentTestCaseNode(), "UserDefinedFields");
            final Node udfNode =
                XMLHelpers.findFirstAttributedNamedChildNode(udfsNode, "UserDefinedField", "label", name);
            udfNode.getAttributes().getNamedItem("value").setNodeValue(currentUDFValue);

            return ItepConstant.ITEP_OK;
        } finally {
            unlock();
        }
    }

    /**
     * Copies a file into the workspace attachments and references it from the current interaction.
     * A missing file gives ITEP_E_NOTFOUND, a non-numeric $AttachmentSize gives ITEP_E_UNEXPECTED,
     * and a file larger than that size in bytes gives ITEP_E_OUTOFBOUNDS. Example: a 5000-byte
     * file with a limit of 4096 is refused. An attachment of the same name is handled by the
     * $AttachExisting policy.
     */
    public final ItepConstant addAttachment(final String filename) {
        lock();
        try {
            ItepConstant preCheckResult = interactionMethodPreCheck(filename);
            if (preCheckResult != ItepConstant.ITEP_OK) {
                return preCheckResult;
            }

            final File file = new File(filename);

            if (!file.isFile()) {
                return ItepConstant.ITEP_E_NOTFOUND;
            }

            final int maximumSize;
            try {
                maximumSize = Integer.parseInt(variables.getValue("$AttachmentSize"));
            } catch (final NumberFormatException e) {
                return ItepConstant.ITEP_E_UNEXPECTED;
            }

            if (file.length() > maximumSize) {
                return ItepConstant.ITEP_E_OUTOFBOUNDS;
            }

            if (attachmentAlreadyExists(file)) {
                return handleAttachmentExists(file);
            }

            return attachFileOverwriteIfNecessary(file);

        } finally {
            unlock();
        }
    }

    /**
     * The checks run in order: init, any null argument, then a current interaction, so a null
     * argument is reported before a missing interaction.
     */
    private ItepConstant interactionMethodPreCheck(final String... params){
        if (!isInit) {
            return ItepConstant.ITEP_E_NOTINIT;
        }

        for(String param : params){
            if(param == null){
                return ItepConstant.ITEP_E_NULLPOINTER;
            }
        }

        if (currentInteractionNode == null) {
            return ItepConstant.ITEP_E_NOIAEXECUTED;
        }

        return ItepConstant.ITEP_OK;
    }

    /**
     * Attachments are identified by file name alone, so files of the same name from different
     * directories collide.
     */
    private boolean attachmentAlreadyExists(final File file) {
        return getAttachmentFile(file).exists();
    }

    /**
     * The $AttachExisting policy is compared case-insensitively. Error refuses, UseExisting only
     * adds the reference and warns, and UseNew copies over the old file; any other value gives
     * ITEP_E_UNEXPECTED.
     */
    private ItepConstant handleAttachmentExists(final File file) {

        final String attachPolicy = variables.getValue("$AttachExisting");
        if (attachPolicy.equalsIgnoreCase("Error")) {
            return ItepConstant.ITEP_E_EXISTS;
        }

        if (attachPolicy.equalsIgnoreCase("UseExisting")) {
            addAttachmentInformation(file);
            return ItepConstant.ITEP_W_EXISTS;
        }

        if (attachPolicy.equalsIgnoreCase("UseNew")) {
            return attachFileOverwriteIfNecessary(file);
        }

        return ItepConstant.ITEP_E_UNEXPECTED;
    }

    /**
     * The copy replaces an existing file and keeps the source attributes; the reference is added
     * only after a successful copy, and ITEP_W_OVERWRITTEN reports that a file was replaced.
     */
    private ItepConstant attachFileOverwriteIfNecessary(final File file) {
        final File attachmentFile = getAttachmentFile(file);

        final boolean existedBefore = attachmentFile.exists();

        try {
            Files.copy(file.toPath(), attachmentFile.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES);

            addAttachmentInformation(file);

            if (existedBefore) {
                return ItepConstant.ITEP_W_OVERWRITTEN;
            }

            return ItepConstant.ITEP_OK;
        } catch (final IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while trying to copy an attachment to the iTORX workspace", e);
            return ItepConstant.ITEP_E_FILE;
        }
    }

    private File getAttachmentFile(final File file) {
        return new File(workspace.attachmentsDir(), file.getName());
    }

    /**
     * Reference type "2" is what getReferenceList reports as an attachment, resolving
     * "attachments/<name>" against the workspace directory.
     */
    private void addAttachmentInformation(final File file) {
        final String reference = "attachments/" + file.getName();
        addReference("2", reference);
    }

    /**
     * Adds a reference of type "0", which getReferenceList reports as "reference"; the filename is
     * stored as given, without checking that it exists.
     */
    public final ItepConstant addReference(final String filename) {
        lock();
        try {

            ItepConstant preCheckResult = interactionMethodPreCheck(filename);
            if(preCheckResult != ItepConstant.ITEP_OK){
                return preCheckResult;
            }

            addReference("0", filename);
            return ItepConstant.ITEP_OK;
        } finally {
            unlock();
        }
    }

    /**
     * Appends the same reference three times: to the current interaction, to its enclosing
     * parameter combination, and to every main protocol combination with ID $TestCaseID whose
     * parent is tc-exec-param-properties. The enclosing parameter combination must exist.
     */
    private void addReference(final String referenceType, final String reference) {
        final Element referenceNodeIA = tcsProtocol.createReferenceNode(referenceType, reference);
        currentInteractionNode.appendChild(referenceNodeIA);

        Node parentNode = currentInteractionNode.getParentNode();
        while (!parentNode.getNodeName().equals("parametercombination")) {
            parentNode = parentNode.getParentNode();
        }
        final Element referenceNodeTC = tcsProtocol.createReferenceNode(referenceType, reference);
        parentNode.appendChild(referenceNodeTC);

        final List<Node> paramCombNodes = mainProtocol.findParameterCombinationsWithID(variables.getValue("$TestCaseID"));
        for (Node testCaseNodeMP : paramCombNodes) {
            final String parentNodeName = testCaseNodeMP.getParentNode().getNodeName();
            if ("tc-exec-param-properties".equals(parentNodeName)){
                final Element referenceNodeMP = mainProtocol.createReferenceNode(referenceType, reference);
                testCaseNodeMP.appendChild(referenceNodeMP);
            }
        }
    }

    /**
     * Writes the comment to the set protocol's combination of the current interaction and to the
     * main protocol combination matched by $TestCaseUID, keeping plain and HTML forms in step.
     */
    public final ItepConstant setTestCaseComment(final String comment) {
        lock();
        try {
            ItepConstant preCheckResult = interactionMethodPreCheck(comment);
            if(preCheckResult != ItepConstant.ITEP_OK){
                return preCheckResult;
            }

            final Node pcNode =
                XMLHelpers.getFirstSuperiorNodeByName(currentInteractionNode, "parametercombination");
            setPlainTextComment(pcNode, comment);

            final Node mainProtoTCSNode = mainProtocol.getCurrentTestCaseSetNode();
            final Node mainProtoTCExecPPNode =
                XMLHelpers.getChildByNameNullable(mainProtoTCSNode, "tc-exec-param-properties");
            final Node mainProtoPCNode =
                XMLHelpers.findFirstAttributedNamedChildNode(
                    mainProtoTCExecPPNode,
                    "parametercombination",
                    "uid",
                    variables.getValue("$TestCaseUID"));
            setPlainTextComment(mainProtoPCNode, comment);

            variables.setVariable("$TestCaseExecComment", comment);
            return ItepConstant.ITEP_OK;
        } finally {
            unlock();
        }
    }

    /**
     * Like setTestCaseComment, but the given text is HTML, and the plain form is derived from it.
     */
    public final ItepConstant setTestCaseHtmlComment(final String comment) {
        lock();
        try {
            ItepConstant preCheckResult = interactionMethodPreCheck(comment);
            if(preCheckResult != ItepConstant.ITEP_OK){
                return preCheckResult;
            }

            final Node pcNode =
                XMLHelpers.getFirstSuperiorNodeByName(currentInteractionNode, "parametercombination");
            setRichTextComment(pcNode, comment);

            final Node mainProtoTCSNode = mainProtocol.getCurrentTestCaseSetNode();
            final Node mainProtoTCExecPPNode =
                XMLHelpers.getChildByNameNullable(mainProtoTCSNode, "tc-exec-param-properties");
            final Node mainProtoPCNode =
                XMLHelpers.findFirstAttributedNamedChildNode(
                    mainProtoTCExecPPNode,
                    "parametercombination",
                    "uid",
                    variables.getValue("$TestCaseUID"));
            setRichTextComment(mainProtoPCNode, comment);

            variables.setVariable("$TestCaseExecComment", comment);
            return ItepConstant.ITEP_OK;
        } finally {
            unlock();
        }
    }

    /**
     * Writes the comment only to the current set's node in the main protocol.
     */
    public final ItepConstant setTestCaseSetComment(final String comment) {
        lock();
        try {
            ItepConstant preCheckResult = interactionMethodPreCheck(comment);
            if(preCheckResult != ItepConstant.ITEP_OK){
                return preCheckResult;
            }

            final Node mainProtoTCSNode = mainProtocol.getCurrentTestCaseSetNode();
            setPlainTextComment(mainProtoTCSNode, comment);

            variables.setVariable("$TestCaseSetExecComment", comment);
            return ItepConstant.ITEP_OK;

        } finally {
            unlock();
        }
    }

    public final ItepConstant setTestCaseSetHtmlComment(final String comment) {
        lock();
        try {
            ItepConstant preCheckResult = interactionMethodPreCheck(comment);
            if(preCheckResult != ItepConstant.ITEP_OK){
                return preCheckResult;
            }

            final Node mainProtoTCSNode = mainProtocol.getCurrentTestCaseSetNode();
            setRichTextComment(mainProtoTCSNode, comment);

            variables.setVariable("$TestCaseSetExecComment", comment);
            return ItepConstant.ITEP_OK;

        } finally {
            unlock();
        }
    }

    /**
     * Writes the comment into the current interaction and into $ExecutionComment, replacing any
     * earlier comment.
     */
    public final ItepConstant setExecComment(final String comment) {

        lock();
        try {
            ItepConstant preCheckResult = interactionMethodPreCheck(comment);
            if(preCheckResult != ItepConstant.ITEP_OK){
                return preCheckResult;
            }
            setPlainTextComment(currentInteractionNode, comment);
            variables.setVariable("$ExecutionComment", comment);

            return ItepConstant.ITEP_OK;

        } finally {
            unlock();
        }
    }

    public final ItepConstant setExecHtmlComment(final String comment) {

        lock();
        try {

            ItepConstant preCheckResult = interactionMethodPreCheck(comment);
            if(preCheckResult != ItepConstant.ITEP_OK){
                return preCheckResult;
            }

            setRichTextComment(currentInteractionNode, comment);
            variables.setVariable("$ExecutionComment", comment);

            return ItepConstant.ITEP_OK;

        } finally {
            unlock();
        }
    }

    /**
     * Stores the plain text in the comment child and an HTML version in the html-comment child;
     * either child may be absent and is then skipped.
     */
    private static void setPlainTextComment(final Node parent, final String text) {
        Node commentNode = XMLHelpers.getChildByNameNullable(parent, "comment");
        if (commentNode != null) {
            commentNode.setTextContent(text);
        }
        Node htmlCommentNode = XMLHelpers.getChildByNameNullable(parent, "html-comment");
        if (htmlCommentNode != null) {
            htmlCommentNode.setTextContent(HtmlUtils.htmlFrom(text));
        }
    }

    /**
     * The reverse of setPlainTextComment: the HTML is stored as given and the plain text is
     * derived from it.
     */
    private static void setRichTextComment(final Node parent, final String text) {
        Node commentNode = XMLHelpers.getChildByNameNullable(parent, "comment");
        if (commentNode != null) {
            commentNode.setTextContent(HtmlUtils.plainTextFrom(text));
        }
        Node htmlCommentNode = XMLHelpers.getChildByNameNullable(parent, "html-comment");
        if (htmlCommentNode != null) {
            htmlCommentNode.setTextContent(text);
        }
    }

    /**
     * Appends only when the interaction has a comment child; otherwise it changes nothing and
     * still returns ITEP_OK. The whole combined text goes through setPlainTextComment, so the HTML
     * form is rebuilt from it.
     */
    public final ItepConstant appendExecComment(final String comment) {
        lock();
        try {
            ItepConstant preCheckResult = interactionMethodPreCheck(comment);
            if(preCheckResult != ItepConstant.ITEP_OK){
                return preCheckResult;
            }

            Node commentNode = XMLHelpers.getChildByNameNullable(currentInteractionNode, "comment");
            if (commentNode != null) {
                final String oldComment = XMLHelpers.getNullSafeNodeTextValue(commentNode);
                setPlainTextComment(currentInteractionNode, oldComment + comment);
                variables.setVariable("$ExecutionComment", oldComment + comment);
            }
            return ItepConstant.ITEP_OK;

        } finally {

            unlock();

        }
    }

    /**
     * Builds a tagged entry from the five arguments and stores it through setExecComment, so it
     * replaces the interaction's comment instead of adding to it. Example: result 1 with "a", "b",
     * "c", "d" gives "<result>1</result>", then "<short>a</short>" and so on, one per line.
     * Results outside 0 to 4 give ITEP_E_UNEXPECTED.
     */
    public final ItepConstant log(
        final int result,
        final String shortText,
        final String longText,
        final String expected,
        final String actual) {
            lock();
            try {
                ItepConstant preCheckResult = interactionMethodPreCheck(shortText, longText, expected, actual);
                if(preCheckResult != ItepConstant.ITEP_OK){
                    return preCheckResult;
                }

                if (result < 0 || result > 4) {
                    return ItepConstant.ITEP_E_UNEXPECTED;
                }

                final String lineSep = System.getProperty("line.separator");
                final StringBuffer logEntry = new StringBuffer(100);
                logEntry.append("<result>");
                logEntry.append(String.valueOf(result));
                logEntry.append("</result>" + lineSep + "<short>");
                logEntry.append(shortText);
                logEntry.append("</short>" + lineSep + "<long>");
                logEntry.append(longText);
                logEntry.append("</long>" + lineSep + "<expected>");
                logEntry.append(expected);
                logEntry.append("</expected>" + lineSep + "<actual>");
                logEntry.append(actual);
                logEntry.append("</actual>");
                return setExecComment(logEntry.toString());
            } finally {
                unlock();
            }
        }

    /**
     * Looks up one parameter of the current interaction by its ITEP name. The "@{...}" and
     * "!{...}" wrappers select the CBR and mandatory CBR use types and any other name means CBV.
     * More than one match gives ITEP_E_AMBIGUOUS. The result also updates the parameter variables
     * through loadParameter.
     */
    public final GetParameterResult getParameter(final String itepParameterName) {
        lock();
        try {
            final GetParameterResultImpl gpResult = new GetParameterResultImpl();

            if (!isInit) {
                gpResult.setResult(ItepConstant.ITEP_E_NOTINIT);
                return gpResult;
            }

            if (itepParameterName == null) {
                gpResult.setResult(ItepConstant.ITEP_E_NULLPOINTER);
                return gpResult;
            }

            // After the end of the test, the parameter variables are emptied so that no stale
            // values remain visible.
            if (endOfTest) {
                variables.setVariable("$ParameterUID", "");
                variables.setVariable("$ParameterType", "");
                variables.setVariable("$DataTypeName", "");
                variables.setVariable("$DataTypePath", "");
                variables.setVariable("$TestCaseSetPath", "");
                gpResult.setResult(ItepConstant.ITEP_E_END);
                return gpResult;
            }

            if (this.currentInteractionNode == null) {
                gpResult.setResult(ItepConstant.ITEP_E_NOIAEXECUTED);
                return gpResult;
            }

            if ((parameterNodes == null) || !parameterNames.contains(itepParameterName)) {
                gpResult.setResult(ItepConstant.ITEP_E_NOTFOUND);
                return gpResult;
            }

            String paramName = itepParameterName;
            String paramUseType = ItepStringConstants.PARAM_USE_TYPE_CBV;
            // Example: "!{Id}" becomes the name "Id" with the mandatory CBR use type, and "Id"
            // stays a CBV name.
            if ((paramName.startsWith("@{") || paramName.startsWith("!{")) && paramName.endsWith("}")) {
                    if (paramName.startsWith("@{")) {
                        paramUseType = ItepStringConstants.PARAM_USE_TYPE_CBR;
                    } else {
                        paramUseType = ItepStringConstants.PARAM_USE_TYPE_CBR_M;
                    }
                paramName = paramName.substring(2, paramName.length() - 1);
            }

            // The node is fetched again from automatedTestCaseSet by index; this local shadows the
            // field of the same name.
            final Node currentInteractionNode = automatedTestCaseSet.interactionAt(currentInteractionIndex);
            final List<Node> paramNodes = XMLHelpers.findDoubleAttributedNamedChildNodes(currentInteractionNode, "parameter", "useType", paramUseType, "name", paramName);
            if (paramNodes.size() > 1) {
                gpResult.setResult(ItepConstant.ITEP_E_AMBIGUOUS);
                return gpResult;
            }

            return loadParameter(paramNodes.get(0));

        } finally {
            unlock();
        }
    }

    /**
     * Returns the parameter with its chosen value and type and its TE name, and publishes its UID,
     * type, data type name and path as variables for the caller to read.
     */
    private GetParameterResult loadParameter(final Node paramNode) {
        final GetParameterResultImpl gpResult = new GetParameterResultImpl();

        final String paramName = XMLHelpers.getNullSafeAttributeByName(paramNode, "name");

        final Tuple2<String, String> paramValueAndType = getParameterValue(paramNode);
        final String paramValue = paramValueAndType._1;
        final String paramValueType = paramValueAndType._2;

        final String paramNameTE = XMLHelpers.getNullSafeAttributeByName(paramNode, "te-name");
        final String paramType = XMLHelpers.getNullSafeAttributeByName(paramNode, "type");
        final String paramUID = XMLHelpers.getNullSafeAttributeByName(paramNode, "uid");
        final String dataTypeName = XMLHelpers.getNullSafeAttributeByName(paramNode, "datatype");
        final String dataTypePath = XMLHelpers.getNullSafeAttributeByName(paramNode, "path");
        final String paramUseType = XMLHelpers.getNullSafeAttributeByName(paramNode, "useType");

        gpResult.setName(getItepParameterName(paramName, paramUseType));
        gpResult.setValue(paramValue);
        gpResult.setValueType(paramValueType);
        gpResult.setNameForTE(paramNameTE);

        variables.setVariable("$ParameterUID", paramUID);
        variables.setVariable("$ParameterType", paramType);
        variables.setVariable("$DataTypeName", dataTypeName);
        variables.setVariable("$DataTypePath", dataTypePath);

        return gpResult;
    }

    /**
     * Resets the cursor and returns the first parameter of the current interaction.
     */
    public final GetParameterResult getFirstParameter() {
        lock();
        try {
            currentParameterPos = 0;
            return getNextParameter();
        } finally {
            unlock();
        }
    }

    /**
     * Returns the parameter at the cursor and advances it, so repeated calls walk parameterNodes
     * in document order until ITEP_E_NOTFOUND.
     */
    public final GetParameterResult getNextParameter() {
        lock();
        try {
            final GetParameterResultImpl gpResult = new GetParameterResultImpl();

            if (!isInit) {
                gpResult.setResult(ItepConstant.ITEP_E_NOTINIT);
                return gpResult;
            }

            if (endOfTest) {
                variables.setVariable("$ParameterUID", "");
                variables.setVariable("$ParameterType", "");
                variables.setVariable("$DataTypeName", "");
                variables.setVariable("$DataTypePath", "");
                variables.setVariable("$TestCaseSetPath", "");
                gpResult.setResult(ItepConstant.ITEP_E_END);
                return gpResult;
            }

            if (currentInteractionNode == null) {
                gpResult.setResult(ItepConstant.ITEP_E_NOIAEXECUTED);
                return gpResult;
            }

            if (parameterNodes.getLength() == 0 || currentParameterPos >= parameterNodes.getLength()) {
                gpResult.setResult(ItepConstant.ITEP_E_NOTFOUND);
                return gpResult;
            }

            if (currentParameterPos == -1) {
                currentParameterPos = 0;
            }

            final Element parameterNode = (Element) parameterNodes.item(currentParameterPos);
            currentParameterPos++;

            return loadParameter(parameterNode);

        } finally {
            unlock();
        }
    }

    /**
     * Assigns a value to a referential parameter of the current interaction; a plain name gives
     * ITEP_E_READONLY. It confirms the parameter, copies the value to CBV parameters of the same
     * name from that position on, records the value and its position for later interactions,
     * clears the mandatory entry and updates the first unconfirmed case-level parameter of that
     * name.
     */
    public final ItepConstant setParameter(final String itepParameterName, final String value, final String nameFromTE) {
        lock();
        try {

            if (!isInit) {
                return ItepConstant.ITEP_E_NOTINIT;
            }

            if (itepParameterName == null || value == null || nameFromTE == null) {
                return ItepConstant.ITEP_E_NULLPOINTER;
            }

            if (endOfTest) {
                variables.setVariable("$ParameterUID", "");
                variables.setVariable("$ParameterType", "");
                variables.setVariable("$DataTypeName", "");
                variables.setVariable("$DataTypePath", "");
                variables.setVariable("$TestCaseSetPath", "");
                return ItepConstant.ITEP_E_END;
            }

            if (currentInteractionNode == null) {
                return ItepConstant.ITEP_E_NOIAEXECUTED;
            }

            if ((parameterNodes == null) || !parameterNames.contains(itepParameterName)) {
                return ItepConstant.ITEP_E_NOTFOUND;
            }

            // check parameter input
            String paramUseType = ItepStringConstants.PARAM_USE_TYPE_CBV;
            String paramName = itepParameterName;
            if ((paramName.startsWith("@{") || paramName.startsWith("!{")) && paramName.endsWith("}")) {
                if (paramName.startsWith("@{")) {
                    paramUseType = ItepStringConstants.PARAM_USE_TYPE_CBR;
                } else {
                    paramUseType = ItepStringConstants.PARAM_USE_TYPE_CBR_M;
                }
                paramName = paramName.substring(2, paramName.length() - 1);
            } else {
                return ItepConstant.ITEP_E_READONLY;
            }

            int paramIndex = -1;
            // An empty TE name matches any TE name, so the name and use type alone must be unique;
            // otherwise ITEP_E_AMBIGUOUS.
            if ("".equals(nameFromTE)) {
                final List<Node> paramNodes = XMLHelpers.findDoubleAttributedNamedChildNodes(automatedTestCaseSet.interactionAt(currentInteractionIndex), "parameter", "useType", paramUseType, "name", paramName);

                if (paramNodes.size() > 1) {
                    return ItepConstant.ITEP_E_AMBIGUOUS;
                }
            }

            // look for the parameter...
            for (int pIndex = 0; pIndex < parameterNodes.getLength(); pIndex++) {
                final String pNameTT =
                    parameterNodes.item(pIndex).getAttributes().getNamedItem("name").getNodeValue();
                final String pNameTE =
                    parameterNodes.item(pIndex).getAttributes().getNamedItem("te-name").getNodeValue();
                final String pType =
                    parameterNodes.item(pIndex).getAttributes().getNamedItem("useType").getNodeValue();
                if (paramName.equals(pNameTT) && paramUseType.equals(pType)
                    && ("".equals(nameFromTE) || nameFromTE.equals(pNameTE))) {
                    paramIndex = pIndex;
                    break;
                }
            }

            // parameter could not be found
            if (paramIndex == -1) {
                return ItepConstant.ITEP_E_NOTFOUND;
            }

            // set parameter
            final Node interactionParamNode = parameterNodes.item(paramIndex);
            interactionParamNode.getAttributes().getNamedItem("confirmed").setNodeValue("true");
            ((Element)interactionParamNode).getElementsByTagName("value").item(0).setTextContent(value);

            // set all Back-Parameters with this name...
            for (int pIndex = paramIndex; pIndex < parameterNodes.getLength(); pIndex++) {
                final String pType =
                    parameterNodes.item(pIndex).getAttributes().getNamedItem("type").getNodeValue();
                final String pUseType =
                    parameterNodes.item(pIndex).getAttributes().getNamedItem("useType").getNodeValue();
                final String pName =
                    parameterNodes.item(pIndex).getAttributes().getNamedItem("name").getNodeValue();
                if (ItepStringConstants.PARAM_USE_TYPE_CBV.equals(pUseType) && ItepStringConstants.PARAM_TYPE_PARAMETER.equals(pType) && paramName.equals(pName)) {
                    final Node pNode = parameterNodes.item(pIndex);
                    pNode.getAttributes().getNamedItem("confirmed").setNodeValue("true");
                    ((Element)pNode).getElementsByTagName("value").item(0).setTextContent(value);
                }
            }

            if (ItepStringConstants.PARAM_USE_TYPE_CBR.equals(paramUseType) || ItepStringConstants.PARAM_USE_TYPE_CBR_M.equals(paramUseType)) {
                // The position recorded here lets parameterOfCurrentIAMayBeAffectedByCBR apply the
                // value only to later positions.
                referentialParameters.put(paramName, value);
                refParamPositions.put(paramName, generateUniquePosition());
            }

            // remove from missingMandParameterList
            if (ItepStringConstants.PARAM_USE_TYPE_CBR_M.equals(paramUseType)) {
                if (mandatoryRefParameters.contains(paramName)) {
                    mandatoryRefParameters.remove(paramName);
                }
            }

            final Node currentTestCaseNode = automatedTestCaseSet.currentTestCaseNode();
            if (currentTestCaseNode != null) {
                final List<Node> paramNodes = XMLHelpers.getChildrenByName(currentTestCaseNode, "parameter");

                for (int pIndex = 0; pIndex < paramNodes.size(); pIndex++) {
                    final Node paramNode = paramNodes.get(pIndex);
                    final String pName = paramNode.getAttributes().getNamedItem("name").getNodeValue();
                    final String pConfirmed =
                        paramNode.getAttributes().getNamedItem("confirmed").getNodeValue();

                    // Only a case-level parameter still unconfirmed takes the value, so the first
                    // assignment in a case is the one kept at case level.
                    if (paramName.equals(pName) && ("FALSE".equalsIgnoreCase(pConfirmed))) {
                        paramNode.getAttributes().getNamedItem("value").setNodeValue(value);
                        paramNode.getAttributes().getNamedItem("parent-value").setNodeValue(value);
                        paramNode.getAttributes().getNamedItem("confirmed").setNodeValue("true");
                        paramNode.getAttributes().getNamedItem("type").setNodeValue("0");
                        break;
                    }
                }
            }

            return ItepConstant.ITEP_OK;

        } finally {
            unlock();
        }
    }

    /**
     * Lists references of the current interaction. "spec" reads reference children of its
     * spec-references elements and "exec" reads its direct reference children, both
     * case-insensitive. Type 2 becomes "attachment" with an absolute path in the workspace, type 0
     * becomes "reference", and any other number becomes "hyperlink". The type attribute must be an
     * integer.
     */
    public final GetReferenceListResult getReferenceList(final String testphase) {
        lock();
        try {
            final GetReferenceListResultImpl grlResult = new GetReferenceListResultImpl();

            if (testphase == null) {
                grlResult.setResult(ItepConstant.ITEP_E_NULLPOINTER);
                return grlResult;
            }

            if (!isInit) {
                grlResult.setResult(ItepConstant.ITEP_E_NOTINIT);
                return grlResult;
            }

            if (currentInteractionNode == null) {
                grlResult.setResult(ItepConstant.ITEP_E_NOIAEXECUTED);
                return grlResult;
            }

            final List<Node> referencesNodes = new ArrayList<Node>();
            if ("spec".equalsIgnoreCase(testphase)) {
                for (Node xmlSpecReference : XMLHelpers.getChildrenByName(currentInteractionNode, "spec-references")) {
                    referencesNodes.addAll(XMLHelpers.getChildrenByName(xmlSpecReference, "reference"));
                }
            } else if ("exec".equalsIgnoreCase(testphase)) {
                referencesNodes.addAll(XMLHelpers.getChildrenByName(currentInteractionNode, "reference"));
            } else {
                grlResult.setResult(ItepConstant.ITEP_E_UNEXPECTED);
                return grlResult;
            }

            for (Node refNode : referencesNodes) {
                final int t = Integer.parseInt(refNode.getAttributes().getNamedItem("type").getNodeValue());
                String type;
                final String name = refNode.getTextContent();

                final String path;
                if (t ==  2){
                    type = "attachment";
                    path = new File(workspace.workSpaceDir(), name).getAbsolutePath();
                } else {
                    path = name;

                    if (t == 0) {
                        type = "reference";
                    } else {
                        type = "hyperlink";
                    }
                }
                grlResult.addReference(name, path, type);
            }

            return grlResult;

        } finally {
            unlock();
        }
    }

    /**
     * Needs no init check, so it answers even before init or after shutdown.
     */
    public File getWorkSpaceDir(){
        lock();
        try {

            // ignore initialization state
            return workspace.workSpaceDir();

        } finally {
            unlock();
        }
    }

    public final GetAdvancedContentResult getAdvancedContent() {

        lock();

        try {
            final GetAdvancedContentResultImpl gacResult = new GetAdvancedContentResultImpl();


            if (!isInit) {
                gacResult.setResult(ItepConstant.ITEP_E_NOTINIT);
                return gacResult;
            }

            if (currentInteractionNode == null) {
                gacResult.setResult(ItepConstant.ITEP_E_NOIAEXECUTED);
                return gacResult;
            }

            // Both values are copied only when the variable exists; loadInteraction sets them for
            // every interaction.
            if (variables.hasVariable("$InteractionExternalIdentifier")) {
                gacResult.setExternalIdentifier(variables.getValue("$InteractionExternalIdentifier"));
            }

            if (variables.hasVariable("$InteractionAdvancedContentPath")) {
                gacResult.setAdvancedContentPath(variables.getValue("$InteractionAdvancedContentPath"));
            }

            return gacResult;

        } finally {
            unlock();
        }
    }

    /**
     * Reads, sets, appends to or reports the mode of the interaction or test case duration, both
     * mode and scope case-insensitive. It needs an executed current interaction, and set and
     * append need a time that the result object accepts. Set and append mark the duration's timer
     * as "stopped" and switch that scope to manual timing until loadTestCase restores automatic
     * timing.
     */
    public final ManageExecutionTimeResult manageExecutionTime(
        final String mode,
        final String scope,
        final String time) {

        lock();
        try {

            final ManageExecutionTimeResultImpl metResult = new ManageExecutionTimeResultImpl();

            if (!isInit) {
                metResult.setResult(ItepConstant.ITEP_E_NOTINIT);
                metResult.setExecutionTime("");
                return metResult;
            }

            if (currentInteractionNode == null) {
                metResult.setResult(ItepConstant.ITEP_E_NOIAEXECUTED);
                metResult.setExecutionTime("");
                return metResult;
            }

            // An interaction without a verdict yet has no duration to manage.
            if (!currentInteractionExecuted) {
                metResult.setResult(ItepConstant.ITEP_E_FALSECONTEXT);
                metResult.setExecutionTime("");
                return metResult;
            }

            if (!mode.equalsIgnoreCase("set")
                && !mode.equalsIgnoreCase("get")
                && !mode.equalsIgnoreCase("append")
                && !mode.equalsIgnoreCase("state")) {
                metResult.setResult(ItepConstant.ITEP_E_UNEXPECTED);
                metResult.setExecutionTime("");
                return metResult;
            }

            if ((mode.equalsIgnoreCase("set") || mode.equalsIgnoreCase("append"))
                && !metResult.isCorrectTimestamp(time)) {
                metResult.setResult(ItepConstant.ITEP_E_UNEXPECTED);
                metResult.setExecutionTime("");
                return metResult;
            }

            if (!scope.equalsIgnoreCase("TestCase") && !scope.equalsIgnoreCase("Interaction")) {
                metResult.setResult(ItepConstant.ITEP_E_UNEXPECTED);
                metResult.setExecutionTime("");
                return metResult;
            }

            // "state" returns "auto" or "manual" and changes nothing.
            if (mode.equalsIgnoreCase("state")) {
                if (scope.equalsIgnoreCase("interaction")) {
                    if (autoExecutionTimestampIA) {
                        metResult.setExecutionTime("auto");
                        return metResult;
                    } else {
                        metResult.setExecutionTime("manual");
                        return metResult;
                    }
                } else
                    if (scope.equalsIgnoreCase("TestCase")) {
                    if (autoExecutionTimestampTC) {
                        metResult.setExecutionTime("auto");
                    } else {
                        metResult.setExecutionTime("manual");
                    }
                }
                return metResult;
            }

            Element currentNode = (Element)currentInteractionNode;
            // The test case duration sits in the enclosing parameter combination, which the walk
            // up must reach.
            if (scope.equalsIgnoreCase("TestCase")) {
                while (!currentNode.getNodeName().equals("parametercombination")) {
                    currentNode = (Element)currentNode.getParentNode();
                }
            }

            if (mode.equalsIgnoreCase("get")) {

                final String duration =
                    currentNode.getElementsByTagName("duration")
                        .item(0)
                        .getAttributes()
                        .getNamedItem("value")
                        .getNodeValue();
                metResult.setExecutionTime(duration);

            } else if (mode.equalsIgnoreCase("set")) {

                // The time string is converted to milliseconds by the result object and stored as
                // text.
                final String milliSeconds = metResult.timeString2MilliSeconds(time);
                final Node durationNode = currentNode.getElementsByTagName("duration").item(0);

                durationNode.getAttributes().getNamedItem("value").setNodeValue(milliSeconds);

                if (durationNode.getAttributes().getNamedItem("timer") == null) {
                    Node timerAttr = currentNode.getOwnerDocument().createAttribute("timer");
                    timerAttr.setNodeValue("stopped");
                    durationNode.getAttributes().setNamedItem(timerAttr);
                } else {
                    durationNode.getAttributes().getNamedItem("timer").setNodeValue("stopped");
                }

                metResult.setExecutionTime("");

            } else if (mode.equalsIgnoreCase("append")) {

                final String duration =
                    currentNode.getElementsByTagName("duration")
                        .item(0)
                        .getAttributes()
                        .getNamedItem("value")
                        .getNodeValue();
                final String milliSecondsToAdd = metResult.timeString2MilliSeconds(time);
                // Both values are parsed as long milliseconds. Example: a stored "1500" plus a
                // converted "2000" gives "3500".
                final Long milliSeconds =
                        Long.parseLong(duration) + Long.parseLong(milliSecondsToAdd);
                final Node durationNode = currentNode.getElementsByTagName("duration").item(0);

                durationNode.getAttributes().getNamedItem("value").setNodeValue(milliSeconds.toString());

                if (durationNode.getAttributes().getNamedItem("timer") == null) {
                    Node timerAttr = currentNode.getOwnerDocument().createAttribute("timer");
                    timerAttr.setNodeValue("stopped");
                    durationNode.getAttributes().setNamedItem(timerAttr);
                } else {
                    durationNode.getAttributes().getNamedItem("timer").setNodeValue("stopped");
                }
                metResult.setExecutionTime("");

            }

            // Switching to manual timing stops sendReturnCode from overwriting the manually given
            // duration.
            if (scope.equalsIgnoreCase("TestCase")) {
                if (mode.equalsIgnoreCase("set") || mode.equalsIgnoreCase("append")) {
                    autoExecutionTimestampTC = false;
                }
            } else if (scope.equalsIgnoreCase("interaction")
                && (mode.equalsIgnoreCase("set") || mode.equalsIgnoreCase("append"))) {
                autoExecutionTimestampIA = false;
            }

            return metResult;

        } finally {
            unlock();
        }
    }

    /**
     * Delegates with an empty time, which the "get" mode does not check.
     */
    public final ManageExecutionTimeResult getExecutionTime(final String scope) {
        lock();
        try {
            return manageExecutionTime("get", scope, "");
        } finally {
            unlock();
        }
    }

    public final ItepConstant setExecutionTime(final String scope, final String time) {
        lock();
        try {
            final ManageExecutionTimeResult metResult = manageExecutionTime("set", scope, time);
            return metResult.getResult();
        } finally {
            unlock();
        }
    }

    public final ItepConstant appendExecutionTime(final String scope, final String time) {
        lock();
        try {

            final ManageExecutionTimeResult metResult = manageExecutionTime("append", scope, time);
            return metResult.getResult();

        } finally {
            unlock();
        }
    }

    /**
     * Starts collecting open positions from the current one. When no interaction has been
     * executed, the result is ITEP_E_NOIAEXECUTED, but parallel mode is still switched on. A
     * second call only warns.
     */
    public final ItepConstant startParallel() {
        lock();
        try {
            ItepConstant result = ItepConstant.ITEP_OK;

            if (!isInit) {
                return ItepConstant.ITEP_E_NOTINIT;
            }

            // no iA executed yet..
            if (currentInteractionIndex < 0) {
                result = ItepConstant.ITEP_E_NOIAEXECUTED;
            }

            if (parallelMode) {
                return ItepConstant.ITEP_W_ALREADYPARALLELEXECUTION;
            }

            parallelMode = true;
            variables.setVariable("$Parallel", "true");

            // store position id of the first iA of the parallel sequence
            final String positionID = variables.getValue("$PositionID");
            // An empty $PositionID leaves the block start unset until loadInteraction records the
            // next interaction.
            if (!positionID.isEmpty()) {
                startOfParallelBlock = positionID;
                openInteractionList.add(positionID);
            }

            return result;

        } finally {
            unlock();
        }
    }

    /**
     * Sends the same return code to every open position; each sendReturnCodeAtPosition call
     * removes the position it handled, which drains the list. It then leaves parallel mode and
     * warns while mandatory referential parameters are unset.
     */
    public final ItepConstant stopParallel(final int returnCode) {
        lock();
        try {

            if (!isInit) {
                return ItepConstant.ITEP_E_NOTINIT;
            }

            if (!parallelMode) {
                return ItepConstant.ITEP_E_NOPARALLELEXECUTION;
            }

            while (!openInteractionList.isEmpty()) {
                final String thisIAPos = openInteractionList.get(0);
                sendReturnCodeAtPosition(thisIAPos, returnCode);
            }

            parallelMode = false;
            variables.setVariable("$Parallel", "false");

            if (mandatoryRefParameters != null && !mandatoryRefParameters.isEmpty()) {
                return ItepConstant.ITEP_W_MANDATORYCBR;
            } else {
                return ItepConstant.ITEP_OK;
            }

        } finally {
            unlock();
        }
    }

    /**
     * Leaves parallel mode and drops the open positions without giving them verdicts.
     */
    public final ItepConstant exitParallel() {
        lock();
        try {

            if (!isInit) {
                return ItepConstant.ITEP_E_NOTINIT;
            }

            if (!parallelMode) {
                return ItepConstant.ITEP_E_NOPARALLELEXECUTION;
            }

            openInteractionList = new ArrayList<String>();
            parallelMode = false;
            variables.setVariable("$Parallel", "false");

            return ItepConstant.ITEP_OK;

        } finally {
            unlock();
        }
    }

    /**
     * Jumps back to a remembered position of the form "tcs.tc.ia" inside the current set and test
     * case and hands that interaction out again. In parallel mode the position must not precede
     * the block start. A malformed position gives ITEP_E_NOTFOUND. Example: "0.2.5" with set index
     * 0 and case index 2 moves the index to 5.
     */
    public final GetNextCommandResult getNextCommandAtPosition(final String position) {
        lock();
        try{
            GetNextCommandResultImpl gncResult = new GetNextCommandResultImpl();

            if (!isInit) {
                gncResult.setResult(ItepConstant.ITEP_E_NOTINIT);
                return gncResult;
            }

            if (position == null) {
                gncResult.setResult(ItepConstant.ITEP_E_NULLPOINTER);
                return gncResult;
            }

            if ("".equals(position)) {
                gncResult.setResult(ItepConstant.ITEP_E_UNEXPECTED);
                return gncResult;
            }

            try{
                final String[] parts = position.split("\\.");
                final int jumpToTCS = Integer.parseInt(parts[0]);
                final int jumpToTC = Integer.parseInt(parts[1]);
                final int jumpToIA = Integer.parseInt(parts[2]);

                // check if jump position is within the current test case
                if (currentTCSIndex != jumpToTCS || currentTCIndex != jumpToTC) {
                    gncResult.setResult(ItepConstant.ITEP_E_OUTOFSCOPE);
                    return gncResult;
                } else if (!rememberedPositions.containsKey(position)) {
                    gncResult.setResult(ItepConstant.ITEP_E_NOTFOUND);
                    return gncResult;
                } else if (parallelMode) {
                    if (startOfParallelBlock.isEmpty()) {
                        gncResult.setResult(ItepConstant.ITEP_E_OUTOFSCOPE);
                        return gncResult;
                    }
                    final String[] parallelParts = startOfParallelBlock.split("\\.");
                    final int firstIA = Integer.parseInt(parallelParts[2]);
                    if (jumpToIA < firstIA) {
                        gncResult.setResult(ItepConstant.ITEP_E_OUTOFSCOPE);
                        return gncResult;
                    }
                }

                // The queued verdict is handled before the cursor moves, so its skip rules apply
                // to the position it was given for.
                reactOnPreviousVerdict();
                currentInteractionNode = rememberedPositions.get(position);
                currentInteractionIndex = jumpToIA;
                // The jump stays within the current TestCase, so loadInteraction must not start it anew.
                oldTestCaseID = currentTestCaseID;
            } catch (final NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                gncResult.setResult(ItepConstant.ITEP_E_NOTFOUND);
                return gncResult;
            }

            gncResult = loadInteraction();
            executionTimestampIA = System.currentTimeMillis();
            return gncResult;
        } finally {
            unlock();
        }
    }

    /**
     * Gives a verdict to a remembered position of the current test case without moving the cursor.
     * It does not queue the verdict or touch any duration. The position is removed from the open
     * list, $Verdict is updated when it is the current position, and ITEP_W_HAVERET reports an
     * earlier verdict.
     */
    public final ItepConstant sendReturnCodeAtPosition(final String position, final int returnCode) {
        lock();
        try{
            if (!isInit) {
                return ItepConstant.ITEP_E_NOTINIT;
            }

            if (position == null) {
                return ItepConstant.ITEP_E_NULLPOINTER;
            }

            if ("".equals(position)) {
                return ItepConstant.ITEP_E_UNEXPECTED;
            }

            try{
                final String[] parts = position.split("\\.");
                final int jumpToTCS = Integer.parseInt(parts[0]);
                final int jumpToTC = Integer.parseInt(parts[1]);
                final int jumpToIA = Integer.parseInt(parts[2]);

                // check if jump position is within the current test case
                if (currentTCSIndex != jumpToTCS || currentTCIndex != jumpToTC) {
                    return ItepConstant.ITEP_E_OUTOFSCOPE;
                } else if (!rememberedPositions.containsKey(position)) {
                    return ItepConstant.ITEP_E_NOTFOUND;
                } else if (parallelMode) {
                    final String[] parallelParts = startOfParallelBlock.split("\\.");
                    final int firstIA = Integer.parseInt(parallelParts[2]);
                    if (jumpToIA < firstIA) {
                        return ItepConstant.ITEP_E_OUTOFSCOPE;
                    }
                }
            } catch (final NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                return ItepConstant.ITEP_E_NOTFOUND;
            }

            final Node affectedIA = rememberedPositions.get(position);
            final NamedNodeMap affectedIAAttrs = affectedIA.getAttributes();
            final String previousVerdict = affectedIAAttrs.getNamedItem("exec-verdict").getNodeValue();

            final String verdict = getVerdictFromRetCode(returnCode, affectedIA);
            setVerdictForNode(affectedIA, verdict);

            // update openInteractionList and global variable in case of "open"-interaction resp. sendReturnCodeAtPosition is called on current iA...
            openInteractionList.remove(position);
            if (variables.getValue("$PositionID").equals(position)) {
                variables.setVariable("$Verdict", verdict);
            }

            if (previousVerdict.equals("UNDEFINED") || previousVerdict.equals("SKIPPED")) {
                return ItepConstant.ITEP_OK;
            }

            return ItepConstant.ITEP_W_HAVERET;

        } finally {
            unlock();
        }
    }

    /**
     * Available only in parallel mode; returns the positions still waiting for a verdict.
     */
    public final GetOpenInteractionsList getOpenInteractionsList() {
        lock();
        try{
            final GetOpenInteractionsListResultImpl goilResult = new GetOpenInteractionsListResultImpl();

            if (!isInit) {
                goilResult.setResult(ItepConstant.ITEP_E_NOTINIT);
                return goilResult;
            }

            if (!parallelMode) {
                goilResult.setResult(ItepConstant.ITEP_E_NOPARALLELEXECUTION);
                return goilResult;
            }

            goilResult.setOpenInteractions(openInteractionList);
            goilResult.setResult( ItepConstant.ITEP_OK);
            return goilResult;

        } finally {
            unlock();
        }
    }

    /**
     * Positions are one-based: for a list of length 3, positions 0 and 4 give ITEP_E_OUTOFBOUNDS.
     */
    public final GetListEntryResult getListEntry(final String listName, final int position) {
        lock();
        try {
            final GetListEntryResultImpl gleResult = new GetListEntryResultImpl();

            if (listName == null) {
                gleResult.setResult(ItepConstant.ITEP_E_NULLPOINTER);
                return gleResult;
            }
            if (!isInit) {
                gleResult.setResult(ItepConstant.ITEP_E_NOTINIT);
                return gleResult;
            }
            if (!itepStringLists.containsKey(listName)) {
                gleResult.setResult(ItepConstant.ITEP_E_NOTFOUND);
                return gleResult;
            }

            final ItepStringList list = itepStringLists.get(listName);
            if (position < 1 || position > list.getLength()) {
                gleResult.setResult(ItepConstant.ITEP_E_OUTOFBOUNDS);
                return gleResult;
            }

            gleResult.setEntry(list.getEntry(position));
            return gleResult;

        } finally {
            unlock();
        }
    }

    /**
     * Returns the number of entries in a named list; an unknown name gives ITEP_E_NOTFOUND.
     */
    public final GetListLengthResult getListLength(final String listName) {
        lock();
        try {
            final GetListLengthResultImpl gllResult = new GetListLengthResultImpl();

            if (listName == null) {
                gllResult.setResult(ItepConstant.ITEP_E_NULLPOINTER);
                return gllResult;
            }

            if (!isInit) {
                gllResult.setResult(ItepConstant.ITEP_E_NOTINIT);
                return gllResult;
            }

            if (!itepStringLists.containsKey(listName)) {
                gllResult.setResult(ItepConstant.ITEP_E_NOTFOUND);
                return gllResult;
            }

            final ItepStringList list = itepStringLists.get(listName);
            gllResult.setLength(list.getLength());

            return gllResult;

        } finally {
            unlock();
        }
    }

    /**
     * The name must be the "path.name" key built in internalLoadTestCaseSet, and the descriptions
     * are those of the current set.
     */
    public final GetConditionDescriptionResult getConditionDescription(final String name) {
        lock();
        try {
            final GetConditionDescriptionResultImpl gcdResult = new GetConditionDescriptionResultImpl();

            if (name == null) {
                gcdResult.setResult(ItepConstant.ITEP_E_NULLPOINTER);
                return gcdResult;
            }

            if (!isInit) {
                gcdResult.setResult(ItepConstant.ITEP_E_NOTINIT);
                return gcdResult;
            }

            if (currentInteractionNode == null) {
                gcdResult.setResult(ItepConstant.ITEP_E_NOIAEXECUTED);
                return gcdResult;
            }

            if (!conditionDescriptions.containsKey(name)) {
                gcdResult.setResult(ItepConstant.ITEP_E_NOTFOUND);
                return gcdResult;
            }

            gcdResult.setDescription(conditionDescriptions.get(name));
            gcdResult.setResult(ItepConstant.ITEP_OK);
            return gcdResult;
        } finally {
            unlock();
        }
    }

}
