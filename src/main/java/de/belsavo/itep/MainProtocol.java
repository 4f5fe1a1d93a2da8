/*
 * Builds one protocol file per test case set in a workspace, enriches each with data from the full
 * XML report, and writes the results back to the destination. `init` must run first. It records
 * the input paths and encoding and picks one of two ways to fill `summary`. One way splits an
 * existing main protocol. The other generates each set's protocol from its sub report through a
 * `TestCaseTreeModel`. `extendProtocolFiles` then walks the sets in `summary`, copies report data
 * into each set's detailed protocol, and flags the set as extended. `writeBackWorkspace` merges
 * the sub protocols and saves a zip or copies the protocols directory, while `reset` clears the
 * state that `init` set.
 */
package de.belsavo.itep;

import de.belsavo.itbmta.exception.MtaException;
import de.belsavo.itbmta.gui.ErrorRefValueManagement;
import de.belsavo.itep.core.XMLHelpers;
import de.belsavo.itep.extern.ItepWorkSpace;
import de.belsavo.util.Nullsafe;
import de.belsavo.util.Precondition;
import de.belsavo.util.XMLUtils;
import de.belsavo.util.functional.Option;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.log4j.BasicConfigurator;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import scala.Tuple3;

public class MainProtocol extends AbstractProtocol
{
   /**
    * Uses java.util.logging, while generation separately makes sure log4j has an appender.
    */
   private final static Logger         LOGGER      = Logger.getLogger(MainProtocol.class.getName());
   private final ItepWorkSpace         workspace;
   /**
    * Set by `init`; `writeBackWorkspace` and the destination-name helpers read it to choose the
    * output format and file names, so they need `init` to have run.
    */
   private InitialPaths                initialPaths     = null;
   /**
    * Holds only the test case sets that were actually prepared, in the order they were processed;
    * `extendProtocolFiles` and `getTestCaseSetID` index into it.
    */
   private MainProtocolSummary         summary          = null;
   /**
    * Passed to the final merge of sub main protocols; it stays none when `init` takes a branch
    * that does not set it.
    */
   private Option<String>             sourceAttribute  = Option.none();
   private Element                     currentTestCaseSetNode  = null; // this is the test case set node extracted from one of the protocol files

   
   MainProtocol(final ItepWorkSpace workspace)
   {
      this.workspace = workspace;
   }
   
   /**
    * With none, clears the root element, test case node and protocol file together, so no stale
    * node outlives its file; with a value, the wrapped node becomes the root and its "test-case"
    * child becomes the current set node.
    */
   void setCurrentTestCaseSetProtocol(File        mainProtocolFile,
                                      Option<Element> wrappedTestCaseSetNode)
   {
      if (wrappedTestCaseSetNode.isNone())
      {
         this.rootElement = null;
         this.currentTestCaseSetNode  = null;
         this.protocolFile  = null;
      }
      else
      {
         this.protocolFile  = mainProtocolFile;
         this.rootElement = wrappedTestCaseSetNode.some();
         this.currentTestCaseSetNode  = XMLHelpers.getChildByName(wrappedTestCaseSetNode.some(), "test-case");
      }
   }         
   Element getCurrentTestCaseSetNode()              { return this.currentTestCaseSetNode; }
   /**
    * Searches recursively below the node chosen by `setCurrentTestCaseSetProtocol` for
    * "parametercombination" elements whose "id" equals `tcID`, so that method must have been
    * called with a value first.
    */
   List<Node> findParameterCombinationsWithID(String tcID)   { return XMLHelpers.findAttributedNamedChildNodesRecursive(this.currentTestCaseSetNode, "parametercombination", "id", tcID); }
   MainProtocolSummary summary()                    { return this.summary; }


   /**
    * Returns none on success, or `ITEP_E_FILE` when no test case set could be prepared. The format
    * decides the path. REPORT generates from the report, using the report's absolute path as
    * source attribute. MAIN_PROTOCOL splits, using a "../" plus report-file-name relative path.
    * For any other format, the method splits if the workspace already holds a main protocol and
    * generates otherwise, leaving `sourceAttribute` unchanged.
    */
   public Option<ItepConstant> init(final ReportSummary  reportSummary,
                                    final InitialPaths   inputPaths,
                                    final String         encoding) throws IOException
   {
      this.initialPaths = inputPaths;
      this.fileEncoding = encoding;
      if (this.initialPaths.format == InitialPaths.InputFormat.REPORT)
      {
         // Assumes the REPORT format always carries a report file, since `some()` unwraps it
         // without a check.
         this.sourceAttribute = Option.some(this.initialPaths.reportXml.some().getAbsolutePath());
         return generateProtocolsUsingITORX(reportSummary);
      }
      else if (this.initialPaths.format == InitialPaths.InputFormat.MAIN_PROTOCOL)
      {
         // The path is relative, one directory up from the protocols, and names the workspace's
         // report file rather than the input file; for example, a report file "r.xml" gives
         // "../r.xml".
         this.sourceAttribute = Option.some(new File("..", this.workspace.xmlReportFile().getName()).getPath());
         return splitMainProtocol(reportSummary, encoding);
      }
      else if (this.workspace.mainProtocolFile().exists())
      {
         return splitMainProtocol(reportSummary, encoding);
      }
      else
      {
         return generateProtocolsUsingITORX(reportSummary);
      }
   }


   /**
    * Lets the splitter write the sub files into the temp directory and return the test case ids it
    * met. Only ids that the report summary also knows are added to `summary`. For example, split
    * ids A, B and C against a report knowing A and C give a summary of A and C, in the splitter's
    * order.
    */
   private Option<ItepConstant> splitMainProtocol(final ReportSummary reportSummary,
                                                 final String        encoding)
   {
      if (isVerbose)
         LOGGER.info("iTEP: splitMainProtocol(): started splitting of main protocol file in " + reportSummary.testCaseSets().size() + " sub files.\n");
      final long start = System.currentTimeMillis();

      this.summary = new MainProtocolSummary();

      // split
      final MainProtocolSplitter splitter = new MainProtocolSplitter(this.workspace.mainProtocolFile(), workspace.tempDir(), encoding, isVerbose);
      // Parsing happens here; the returned collection decides both which sets are kept and their
      // order in `summary`.
      final Collection<String> testCaseIds = splitter.parseAndReturnTestCaseIds();

      for (final String id : testCaseIds)
      {
         final TestCaseSetSummary testCaseSetSummary = reportSummary.getTestCaseSet(id);
         // Ids with no matching set in the report are dropped silently.
         if (testCaseSetSummary != null)
            this.summary.addTestCaseSet(testCaseSetSummary);
      }
      
      // An empty summary is treated as a file error, because nothing downstream could be extended
      // or merged.
      if (this.summary.testCaseSetCount() == 0)
      {
         if (isVerbose)
         {
            LOGGER.log(Level.SEVERE, "Failed to prepare XML main protocol data (only unplanned test case sets?)");
         }
         return Option.some(ItepConstant.ITEP_E_FILE);
      }
      if (isVerbose)
      {
         LOGGER.info("iTEP: splitMainProtocol(): finished splitting of main protocol file in " + reportSummary.testCaseSets().size() + " sub files within " + (System.currentTimeMillis() - start) + " millis.\n");
      }
      
      return Option.none();
   }
   
   
   /**
    * Processes the report's sets in order. For each set, the tree model writes the sub main
    * protocol from the set's sub report. Only when that succeeds is the detailed protocol moved
    * into place and the set added to `summary`. Finally the successful sub protocols are merged
    * into the workspace main protocol.
    */
   private Option<ItepConstant> generateProtocolsUsingITORX(final ReportSummary reportSummary) throws IOException
   {
      LOGGER.info("iTEP: generateProtocolsUsingITORX(): started generation of " + reportSummary.testCaseSets().size() + " protocol files.\n");
      final long start = System.currentTimeMillis();
      
      // Gives log4j a basic console configuration only when its root logger has no appender yet,
      // so an existing configuration is left alone.
      if (!org.apache.log4j.Logger.getRootLogger().getAllAppenders().hasMoreElements())
         BasicConfigurator.configure();

      this.summary = new MainProtocolSummary();

      for (final TestCaseSetSummary  tcsSummary : reportSummary.testCaseSets())
      {
         final String    tcsID                      = tcsSummary.id();
         final File      report                     = this.workspace.subReportFile(tcsID);
         final File      protocol                   = this.workspace.subMainProtocolFile(tcsID);
         final File      tempTestCaseSetProtocol    = this.workspace.subDetailedProtocolFile(tcsID);
         final File      detailedProtocol           = this.workspace.detailedTestCaseSetProtocol(tcsID);

         // A set whose report cannot be set up is skipped and stays out of `summary`, so later
         // steps never touch its files.
         if (reportUsingITORX(report, protocol, this.fileEncoding))
         {
            // `Files.move` with no copy options throws if `detailedProtocol` already exists; that
            // IOException leaves the method and stops processing the remaining sets.
            Files.move(tempTestCaseSetProtocol.toPath(), detailedProtocol.toPath());
            this.summary.addTestCaseSet(tcsSummary);
            if (isVerbose)
            {
               LOGGER.info("iTEP: generateProtocolsUsingITORX(): generated files for " + tcsSummary + ".\n");
            }
         }
      }
      
      if (this.summary.testCaseSetCount() == 0)
      {
         if (isVerbose)
         {
            LOGGER.log(Level.SEVERE, "Failed to prepare XML report data (only unplanned test case sets?)");
         }
         // Returned before the merge, so nothing is merged when every set failed.
         return Option.some(ItepConstant.ITEP_E_FILE);
      }
      // Merges with no source attribute; `writeBackWorkspace` merges again later with
      // `sourceAttribute`.
      this.workspace.mergeSubMainProtocols(this.summary.testCaseSetIds(), Option.<String>none(), this.fileEncoding);
      LOGGER.info("iTEP: generateProtocolsUsingITORX(): finished generation of " + reportSummary.testCaseSets().size() + " protocol files within " + (System.currentTimeMillis() - start) + " millis.\n");
      return Option.none();
   }
      

   /**
    * Returns false without writing anything when the report cannot be loaded, whether setup
    * reports failure or throws `MtaException`. Otherwise it builds the whole protocol text in
    * memory, starting with an XML declaration, and writes it in one go.
    */
   private static boolean reportUsingITORX(final File xmlReportFile, final File mainProtocolFile,
                                           final String fileEncoding) throws IOException
   {
      if (isVerbose) LOGGER.info("reportUsingITORX(" + xmlReportFile + ", " + mainProtocolFile + ")\n");
      
      final TestCaseTreeModel treeModel = new TestCaseTreeModel();

      try
      {
         if (!treeModel.setupData(xmlReportFile))
         {
            return false;
         }
      }
      catch (MtaException e)
      {
         return false;
      }

      // The encoding is upper-cased with a fixed locale so the declaration does not change with
      // the default locale; "utf-8", for example, becomes "UTF-8". The same encoding is used for
      // the writer below, so the declaration matches the bytes.
      String xmlHeader  = "<?xml version=\"1.0\" encoding=\"" + fileEncoding.toUpperCase(Locale.ENGLISH) + "\"?>\n";
      
      StringBuffer stringBuf = new StringBuffer().append(xmlHeader);
      treeModel.report(mainProtocolFile, xmlReportFile, stringBuf);
      // Resets the process-wide `ErrorRefValueManagement` instance after each report, before the
      // next set is generated.
      ErrorRefValueManagement.getInstance().reset();
      
      // Keeps the file descriptor so that after flushing the writer's buffers the data can be
      // forced to disk with `sync`.
      final FileOutputStream fos                  = new FileOutputStream(mainProtocolFile);
      final Writer           iTorxMainProtoWriter = new BufferedWriter(new OutputStreamWriter(fos, fileEncoding));
      final FileDescriptor   iTorxMainProtoFD     = fos.getFD();
      
      try
      {
         iTorxMainProtoWriter.append(stringBuf.toString());
         iTorxMainProtoWriter.flush();
         iTorxMainProtoFD.sync();
      }
      finally
      {
         // Closing in `finally` releases the file even when append, flush or sync throws; the
         // exception still propagates to the caller.
         iTorxMainProtoWriter.close();
      }

      return true;
   }
   
   /**
    * Returns, for each test case uid met, whether the report marks it as filtered; uids from all
    * sets share one map, so equal uids in two sets overwrite each other. A set not yet extended
    * gets its detailed protocol enriched and rewritten, and is then flagged "protocol-extended" in
    * its sub main protocol. A set already flagged only contributes its filter states, so running
    * this twice leaves the files unchanged the second time.
    */
   Map<String,Boolean> extendProtocolFiles(final FullReport fullReport)
   {
      // records for each test case uid whether the test case is filtered
      Map<String, Boolean> testCaseIsFiltered = new HashMap<String, Boolean>();
      
      // Reused for every set; `init` loads the next detailed protocol into it before use.
      final TestCaseSetProtocol tcsProtocol = new TestCaseSetProtocol(); // this is the temporary object holding the data to be written to the protocol file
      
      for (int idx = 0; idx < this.summary.testCaseSetCount(); idx++)
      {
         final TestCaseSetSummary tcs = this.summary.getTestCaseSetAt(idx);
         // Expects every set in `summary` to have a loadable sub main protocol, since the option
         // is unwrapped without a check.
         final Element subMainProtocol = this.workspace.loadSubMainProtocol(tcs.id()).some();         
         final Element testCaseSet = XMLHelpers.getChildByName(subMainProtocol, "test-case");
         
         if (testCaseSet != null)
         {
            final String detailedProtocolFileName = testCaseSet.getAttribute("logfile");
            final String protocolExtended = testCaseSet.getAttribute("protocol-extended");
            final String testCaseSetID = tcs.id();
            // Only the exact value "TRUE" counts as already extended.
            if (detailedProtocolFileName != null && !"TRUE".equals(protocolExtended))
            {
               final File detailedProtocolFile = new File(this.workspace.protocolsDir(), detailedProtocolFileName);
               // If the detailed protocol cannot be parsed, the set is left unflagged and
               // contributes no filter states to the returned map.
               if (!tcsProtocol.init(detailedProtocolFile, this.fileEncoding))
               {
                  if (isVerbose) LOGGER.severe("Could not parse xml file: " + detailedProtocolFile.getPath());
               }
               else
               {
                  final Element subReport = fullReport.findTestCaseSetNode(testCaseSetID);
                  final Element testCaseSetFromReport = XMLHelpers.getChildByName(subReport, "test-case");

                  // Adds set-level data to the sub main protocol node; it is saved only further
                  // down, together with the flag.
                  extendTestCaseSet(testCaseSetFromReport, testCaseSet);

                  // get list of action in test case set
                  final Element actionsAndReactions = (Element) XMLHelpers.getChildByNameNullable(testCaseSetFromReport, "actions-and-reactions");
                  // Without an actions-and-reactions block, nothing is written or flagged for this
                  // set, and the set-level data added above is never saved.
                  if (actionsAndReactions != null)
                  {
                     // contains all parameters which are defined in the actions
                     final NodeList testCaseSetActionsReactionsParameter = actionsAndReactions.getElementsByTagName("parameter");
                  
                     // Key is the parameter uid. A later parameter with the same uid overwrites an
                     // earlier one, but empty values are skipped. For example, uid "7" with
                     // datatype "Int" and then "" keeps "Int".
                     final Map<String, String> uid2DTName = new HashMap<String, String>();
                     final Map<String, String> uid2DTPath = new HashMap<String, String>();

                     
                     // fill the maps with datatypname/path for parameter with same uid
                     for (int pIdx = 0, pIdxX = testCaseSetActionsReactionsParameter.getLength(); pIdx < pIdxX; pIdx++)
                     {
                        final Node tcParam = testCaseSetActionsReactionsParameter.item(pIdx);
                        
                        final String paramUID    = XMLHelpers.getNullSafeAttributeByName(tcParam, "uid");
                        final String paramDTName = XMLHelpers.getNullSafeAttributeByName(tcParam, "datatype");
                        final String paramDTPath = XMLHelpers.getNullSafeAttributeByName(tcParam, "path");
                        if (!paramDTName.isEmpty())
                           uid2DTName.put(paramUID, paramDTName);
                        if (!paramDTPath.isEmpty())
                           uid2DTPath.put(paramUID, paramDTPath);
                     }


                     final NodeList testCases = tcsProtocol.getParameterCombinationNodes();
                     final int testCasesCount = testCases.getLength();
                     for (int tcIndex = 0; tcIndex < testCasesCount; tcIndex++) //testcases
                     {
                        final Element testCase = (Element) testCases.item(tcIndex);
                        final String tcUID = testCase.getAttribute("uid");

                        // Stored both in the returned map and as a "true"/"false" attribute on the
                        // test case in the detailed protocol.
                        boolean isTestCaseFiltered = isTestCaseFiltered(testCaseSetFromReport, tcUID);
                        testCaseIsFiltered.put(tcUID, isTestCaseFiltered);
                        testCase.setAttribute("filtered", String.valueOf(isTestCaseFiltered));

                        extendUserDefinedFields(tcsProtocol, testCaseSetFromReport, testCase);
                        extendInteractions(tcsProtocol, testCaseSetFromReport, testCase, uid2DTName, uid2DTPath);
                     }
                     
                     // extend the protocol file for the current test case set
                     try
                     {
                        // The detailed protocol is written before the flag is set and the sub main
                        // protocol saved. An IOException here leaves the set unflagged on disk, so
                        // a later run extends it again.
                        tcsProtocol.writeToFile();
                        testCaseSet.setAttribute("protocol-extended", "TRUE");                                                                     
                        XMLHelpers.writeDocument2File(testCaseSet.getOwnerDocument(), this.workspace.subMainProtocolFile(tcs.id()), this.fileEncoding);                        
                     }
                     catch (IOException e)
                     {
                        // The failure is only logged; the loop carries on with the next set, and
                        // the map keeps this set's entries.
                        LOGGER.severe(e.getMessage()); 
                     }                                       
                  }
               }
            }
            else
            {
               // a set extended by an earlier run is filtered as its report says
               final Element testCaseSetFromReport = XMLHelpers.getChildByName(fullReport.findTestCaseSetNode(testCaseSetID), "test-case");
               // Only uids listed under the report's spec parameter properties are added here;
               // their filter state still comes from the exec parameter properties.
               final Node tcSpecParamProperties = XMLHelpers.getChildByNameNullable(testCaseSetFromReport, "tc-spec-param-properties");
               for (Node testCase : XMLHelpers.getChildrenByName(tcSpecParamProperties, "parametercombination"))
               {
                  final String tcUID = ((Element) testCase).getAttribute("uid");
                  testCaseIsFiltered.put(tcUID, isTestCaseFiltered(testCaseSetFromReport, tcUID));
               }
            }
         }      
      }
      return testCaseIsFiltered;
   }
   
   
   /**
    * Appends numbering, name, path and specification description, taken from the report, as
    * children of the protocol's set node, and imports the report's first "tc-spec-conditions". It
    * then collects the pre- and postconditions found under the report's first step and adds them
    * once each under a new "ia-spec-conditions" node.
    */
   private void extendTestCaseSet(     final Element   testCaseSetFromReport,
                                       final Node      testCaseSet  )
   {
      final String testCaseSetNumbering      = XMLUtils.getChildTextValueByName(testCaseSetFromReport, "numbering");
      final String testCaseSetName           = XMLUtils.getChildTextValueByName(testCaseSetFromReport, "name");
      final String testCaseSetPath           = XMLUtils.getChildTextValueByName(testCaseSetFromReport, "path");
      final Node   testCaseSetSpec           = XMLHelpers.getChildByNameNullable(testCaseSetFromReport, "specification");
      final Node   testCaseSetSpecDescNode   = XMLHelpers.getChildByNameNullable(testCaseSetSpec, "description");
      final String testCaseSetSpecDesc       = XMLHelpers.getNullSafeNodeTextValue(testCaseSetSpecDescNode);
      // Takes the first such element anywhere below the report's set node, not only a direct
      // child.
      final Node   testCaseSetSpecConditionsNode = testCaseSetFromReport.getElementsByTagName("tc-spec-conditions").item(0);

      final Node testCaseSetNumberingMainProtocol    = XMLHelpers.appendNewChildNode(testCaseSet, "numbering");
      testCaseSetNumberingMainProtocol.setTextContent(testCaseSetNumbering);
      final Node testCaseSetNameMainProtocol         = XMLHelpers.appendNewChildNode(testCaseSet, "name");
      testCaseSetNameMainProtocol.setTextContent(testCaseSetName);
      final Node testCaseSetPathMainProtocol         = XMLHelpers.appendNewChildNode(testCaseSet, "path");
      testCaseSetPathMainProtocol.setTextContent(testCaseSetPath);
      final Node testCaseSetSpecDescMainProtocol     = XMLHelpers.appendNewChildNode(testCaseSet, "spec-desc");  
      testCaseSetSpecDescMainProtocol.setTextContent(testCaseSetSpecDesc);
      XMLHelpers.importChildNode(testCaseSet, testCaseSetSpecConditionsNode);
      
      // get the list of all steps (including metaword) and extract the pre- and postconditions
      final Element       actionsAndReactionsNode     = (Element) testCaseSetFromReport.getElementsByTagName("actions-and-reactions").item(0);
      // Expects the report to hold an actions-and-reactions element with at least one step, since
      // both lookups are cast and used without a null check.
      final Element       stepNode                    = (Element) actionsAndReactionsNode.getElementsByTagName("step").item(0);
      // `getElementsByTagName` returns descendants only, so this lists the steps nested below the
      // first step, not that step itself.
      final NodeList      step                        = stepNode.getElementsByTagName("step");
      final NodeList      mw                          = stepNode.getElementsByTagName("metawordCall");
      final List<Node>    preconditionNodes           = new ArrayList<Node>();
      final List<Node>    postconditionNodes          = new ArrayList<Node>(); 
      
      // A condition inside a nested step or a metaword call is matched once for each enclosing
      // step or call, so the lists can hold duplicates; `addConditionNode` removes them.
      for (int i = 0; i < step.getLength(); i++)
      {
         // extract preconditions
         final NodeList stepPreconditions = ((Element) step.item(i)).getElementsByTagName("precondition");
         for (int j = 0; j < stepPreconditions.getLength(); j++)
            preconditionNodes.add(stepPreconditions.item(j));
         
         // extract postconditions
         final NodeList stepPostconditions = ((Element) step.item(i)).getElementsByTagName("postcondition");
         for (int j = 0; j < stepPostconditions.getLength(); j++)
            postconditionNodes.add(stepPostconditions.item(j));         
      }
      for (int i = 0; i < mw.getLength(); i++)
      {
         // extract preconditions
         final NodeList mwPreconditions = ((Element) mw.item(i)).getElementsByTagName("precondition");
         for (int j = 0; j < mwPreconditions.getLength(); j++)
            preconditionNodes.add(mwPreconditions.item(j));
         
         // extract postconditions
         final NodeList mwPostconditions = ((Element) mw.item(i)).getElementsByTagName("postcondition");
         for (int j = 0; j < mwPostconditions.getLength(); j++) 
            postconditionNodes.add(mwPostconditions.item(j));    
      }
      
      // create node for interaction specification conditions
      final Node interactionSpecConditionsNode = XMLHelpers.appendNewChildNode(testCaseSet, "ia-spec-conditions");
      
      // add preconditions to protocol file
      addConditionNode(preconditionNodes, interactionSpecConditionsNode);
      
      // add postconditions to protocol file
      addConditionNode(postconditionNodes, interactionSpecConditionsNode);
   }
   
   /**
    * Imports each condition under the given parent, keeping only the first node for each uid, in
    * list order. Uids are compared as the string form of the "uid" attribute node, so every
    * condition must carry a "uid" attribute.
    */
   private void addConditionNode(final List<Node> conditionNodes, final Node testCaseSet)
   {
      List<String> uids = new ArrayList<String>();
      for (Node conditionNode : conditionNodes)
      {
         // we add each condition only once
         if (!uids.contains(conditionNode.getAttributes().getNamedItem("uid").toString()))
         {
            uids.add(conditionNode.getAttributes().getNamedItem("uid").toString());
         
            XMLHelpers.importChildNode(testCaseSet, conditionNode);
         }
      }            
   }

   /**
    * Maps parameter name to the value, "reptype" and "path" of its representative. Only parameters
    * of the constant-or-generic type are included, taken from the combination whose uid matches.
    * Exec properties are preferred; spec properties are used only when no exec properties block
    * exists at all, not when that block lacks the uid.
    */
   private Map<String, Tuple3<String, String, String>> getTestCaseParametersFromReport(final Element testCaseSetFromReport, final String tcUID)
   {
      final Map<String, Tuple3<String, String, String>> paramName2Representative = new HashMap<String, Tuple3<String, String, String>>();
      Node paramCombinationsNode = XMLHelpers.getChildByNameNullable(testCaseSetFromReport, "tc-exec-param-properties");
      if (paramCombinationsNode == null)
      {
         // no tc-exec-param-properties block, look in tc-spec-param-properties instead
         paramCombinationsNode = XMLHelpers.getChildByNameNullable(testCaseSetFromReport, "tc-spec-param-properties");
      }

      Node foundParamCombinationNode = XMLHelpers.findFirstAttributedNamedChildNode(paramCombinationsNode, "parametercombination", "uid", tcUID);
      List<Node> parameterNodes = XMLHelpers.getChildrenByName(foundParamCombinationNode, "parameter");
      for (Node specParam : parameterNodes)
      {
         // Parameters of any other type are left out, so `extendInteractions` finds no default for
         // them and writes an empty representative.
         if (!ItepStringConstants.PARAM_TYPE_CONSTANT_OR_GENERIC.equals(XMLHelpers.getNullSafeAttributeByName(specParam, "type")))
            continue;
         final String paramName = XMLHelpers.getNullSafeAttributeByName(specParam, "name");

         Node repNode = XMLHelpers.getChildByNameNullable(specParam, "representative");
         // Each included parameter must have a "representative" child, since its text is read
         // without a null check.
         String repValue = repNode.getTextContent();
         String repType = XMLHelpers.getNullSafeAttributeByName(repNode, "reptype");
         String repPath = XMLHelpers.getNullSafeAttributeByName(repNode, "path");
         // A second parameter with the same name replaces the first entry.
         paramName2Representative.put(paramName, Tuple3.apply(repValue, repType, repPath));
      }
      return paramName2Representative;
   }
   
   private boolean isTestCaseFiltered(final Element testCaseSetFromReport, final String tcUID)
   {
      // A test case is filtered if tc-exec-param-properties holds a parametercombination-filtered with its uid.
      Node tcExecParamProperties = XMLHelpers.getChildByNameNullable(testCaseSetFromReport, "tc-exec-param-properties");
      // True only when a filtered combination with exactly this uid is found; a plain
      // "parametercombination" entry does not count.
      Node execPPParmCombFiltered = XMLHelpers.findFirstAttributedNamedChildNode(tcExecParamProperties, "parametercombination-filtered", "uid", tcUID);
      return execPPParmCombFiltered != null;
   }
   
   /**
    * Adds "spec-udfs" and "exec-udfs" containers to the test case and copies in the report's
    * UserDefinedFields for its uid, from spec and exec properties respectively. A container that
    * already exists is kept as is, so repeated calls add nothing. When the report has no fields,
    * the container is added empty.
    */
   private void extendUserDefinedFields(final TestCaseSetProtocol tcsProtocol, final Element testCaseSetFromReport, final Node testCase)
   {
      final String      tcUID               = ((Element) testCase).getAttribute("uid");

      final Node        tcSpecParamProperties     = XMLHelpers.getChildByNameNullable(testCaseSetFromReport, "tc-spec-param-properties");
      final Node        tcExecParamProperties     = XMLHelpers.getChildByNameNullable(testCaseSetFromReport, "tc-exec-param-properties");

      final Node        specPPParmComb      = XMLHelpers.findFirstAttributedNamedChildNode(tcSpecParamProperties, "parametercombination", "uid", tcUID);
      final Node        execPPParmComb      = XMLHelpers.findFirstAttributedNamedChildNode(tcExecParamProperties, "parametercombination", "uid", tcUID);
      
         
      /*
       * user defined test planning specification field  : start
       */
      final Node        specUDFs            = XMLHelpers.getChildByNameNullable(specPPParmComb, "UserDefinedFields");
      final Node        execUDFs            = XMLHelpers.getChildByNameNullable(execPPParmComb, "UserDefinedFields");
      
      // get spec-udfs for current test cases
      Node maybeExistingSpecUDFs = XMLHelpers.getChildByNameNullable(testCase, "spec-udfs");
      // if there is no one, create it
      if (maybeExistingSpecUDFs == null)
      {
         final Element specUDFsExecLogContainer = tcsProtocol.createElement("spec-udfs");
         if (specUDFs != null)
         {
            // Report nodes belong to another DOM document and must be imported into the protocol's
            // document before they can be appended.
            final Node specUDFsExecLog = tcsProtocol.importNode(specUDFs);
            specUDFsExecLogContainer.appendChild(specUDFsExecLog); 
         }
         
         testCase.appendChild(specUDFsExecLogContainer);
      }      
      
      // get exec-udfs for current test cases
      Node maybeExistingExecUDFs = XMLHelpers.getChildByNameNullable(testCase, "exec-udfs");
      // if there is no one, create it
      if (maybeExistingExecUDFs == null)
      {
         final Element execUDFsExecLogContainer = tcsProtocol.createElement("exec-udfs");
         if (execUDFs != null)
         {
            final Node execUDFsExecLog = tcsProtocol.importNode(execUDFs);
            execUDFsExecLogContainer.appendChild(execUDFsExecLog); 
         }
         
         testCase.appendChild(execUDFsExecLogContainer);
      }
      /*
       * user defined test planning specification field: end
       */
   }
   
   /**
    * Matches each interaction in the test case to the report's metawordCall whose "call_id" equals
    * the interaction's "id". It copies path, type and uid from the report and enriches every
    * parameter. Interactions with no matching call are left unchanged.
    */
   private void extendInteractions(final TestCaseSetProtocol tcsProtocol, final Element testCaseSetFromReport,
                                   final Node testCase, final Map<String, String> uid2DTName, final Map<String, String> uid2DTPath)
   {
      // Rebuilt on every call, so it reflects every metawordCall of the report set; if call ids
      // repeat, the map keeps one element per id.
      final Map<String, Element> interactionsByCallID = XMLHelpers.groupByAttribute(testCaseSetFromReport, "metawordCall", "call_id");
      final String tcUID = ((Element) testCase).getAttribute("uid");
      
      // Defaults are looked up per test case uid, so each test case can get different
      // representatives.
      final Map<String, Tuple3<String, String, String>> paramName2Representative = getTestCaseParametersFromReport(testCaseSetFromReport, tcUID);
      
      final NodeList interactionsInCurrentTestcase = XMLHelpers.findNamedChildNodesRecursive(testCase, "interaction");
      final int interactionsInCurrentTestcaseCount = interactionsInCurrentTestcase.getLength();
      
      // iterate over all interactions in current test case
      for (int iaIndex = 0; iaIndex < interactionsInCurrentTestcaseCount; iaIndex++)
      {
         final Node iaNode = interactionsInCurrentTestcase.item(iaIndex);
         final String caID = ((Element) iaNode).getAttribute("id");
         
         final Element interactionNodeFromFullReport = interactionsByCallID.get(caID);
         if (interactionNodeFromFullReport != null)
         {
            final String interactionPath = interactionNodeFromFullReport.getAttribute("path");
            final String interactionType = interactionNodeFromFullReport.getAttribute("type");
            final String interactionUID  = interactionNodeFromFullReport.getAttribute("uid");
            
            ((Element) iaNode).setAttribute("path", interactionPath);
            ((Element) iaNode).setAttribute("type", interactionType);
            ((Element) iaNode).setAttribute("uid",  interactionUID);
            
            // parameters of type 2 get the default representative of the test case
            final NodeList parameterNodesFromFullReport = interactionNodeFromFullReport.getElementsByTagName("parameter");
            final NodeList interactionParameters = ((Element) iaNode).getElementsByTagName("parameter");
            // Parameters are paired with the report's parameters by position, not by name. The
            // interaction and the report call must list them in the same order, and the report
            // must have at least as many.
            for (int ipIndex = 0; ipIndex < interactionParameters.getLength(); ipIndex++)
            {
               final Node pNode = interactionParameters.item(ipIndex);
               final Node parameterNodeFromFullReport = parameterNodesFromFullReport.item(ipIndex);
               final String parameterName = XMLHelpers.getNullSafeAttributeByName(pNode, "name");
               final String parameterNameFromTE = ((Element) parameterNodeFromFullReport).getAttribute("name");
               ((Element) pNode).setAttribute("te-name", parameterNameFromTE);
               
               final String parameterType = ((Element) parameterNodeFromFullReport).getAttribute("type");
               final String parUID = XMLHelpers.getNullSafeAttributeByName(pNode, "uid");
               // A representative is appended on every call, so running this twice on one node
               // would add a second representative.
               if (ItepStringConstants.PARAM_TYPE_PARAMETER.equals(parameterType))
               {
                  final Tuple3<String, String, String> defaultRep = paramName2Representative.get(parameterName);
                  
                  // A parameter with no default gets a "representative" element with empty text
                  // and no "reptype" or "path" attribute.
                  String repName = defaultRep == null ? "" : defaultRep._1();
                  String repType = defaultRep == null ? "" :  Nullsafe.string(defaultRep._2());
                  String repPath = defaultRep == null ? "" :  Nullsafe.string(defaultRep._3());
                   
                  final Element defaultRepresentative = tcsProtocol.createElement("representative");
                  defaultRepresentative.setTextContent(repName);
                  if (!repType.isEmpty())
                     defaultRepresentative.setAttribute("reptype", repType);
                  if (!repPath.isEmpty())
                     defaultRepresentative.setAttribute("path", repPath);
                  ((Element) pNode).appendChild(defaultRepresentative);
               }               
               
               // Copied even when empty, so every matched parameter ends up with a "useType"
               // attribute.
               String parUseType = XMLHelpers.getNullSafeAttributeByName(parameterNodeFromFullReport, "useType");
               ((Element) pNode).setAttribute("useType", parUseType);
               
               // Datatype and path come from the uid maps built from all actions of the set; when
               // found, they override what the parameter already has.
               if (uid2DTName.containsKey(parUID))
                  ((Element) pNode).setAttribute("datatype", uid2DTName.get(parUID));
               if (uid2DTPath.containsKey(parUID))
                  ((Element) pNode).setAttribute("path", uid2DTPath.get(parUID));
            }
               
            // overwrite spec references of interaction
            final Node existingSpecRefNode = XMLHelpers.getChildByNameNullable(iaNode, "spec-references");
            // The old spec references are always removed; new ones are appended only when the
            // report call has at least one reference, so a call without references leaves the
            // interaction with none.
            if (existingSpecRefNode != null)
               iaNode.removeChild(existingSpecRefNode);
            
            final Node specReferences = tcsProtocol.createElement("spec-references");
            final NodeList interactionReferenceNodesFromFullReport = interactionNodeFromFullReport.getElementsByTagName("reference");
            for (int irIndex = 0; irIndex < interactionReferenceNodesFromFullReport.getLength(); irIndex++)
            {
               final Node interactionReference = interactionReferenceNodesFromFullReport.item(irIndex);
               final Node interactionRef = tcsProtocol.importNode(interactionReference);
               specReferences.appendChild(interactionRef);
            }
            if (interactionReferenceNodesFromFullReport.getLength() > 0)
               iaNode.appendChild(specReferences);
         }
      }      
   }
         
   /**
    * Merges the sub protocols of the sets in `summary` with `sourceAttribute`, then delivers the
    * result by format. ZIP saves the workspace as the destination zip. Any other format renames
    * the main protocol if needed and copies the protocols directory to the destination directory.
    * Needs `init` to have run; IOExceptions are only logged, so callers cannot see a failure.
    */
   void writeBackWorkspace()
   {
      try
      {
         this.workspace.mergeSubMainProtocols(this.summary.testCaseSetIds(), this.sourceAttribute, this.fileEncoding);
         if (this.initialPaths.format == InitialPaths.InputFormat.ZIP)
         {
            // overwrites destinationZip
            this.workspace.saveZipFileAs(this.initialPaths.destinationZip.some());
         }
         else
         {
            // Renaming must happen before the copy so the destination gets the main protocol under
            // its final name.
            renameMainProtocolInWorkspaceToOriginalNameIfNecessary();
            // add protocol files to destination directory
            de.belsavo.util.Files.copyDirectoryTo(this.workspace.protocolsDir(), this.initialPaths.directoryForProtocols.some());
         }
      }
      catch (IOException exc)
      {
         LOGGER.log(Level.SEVERE, "could not write back workspace", exc);
      }
   }

   /**
    * Renames only when the workspace path and the destination-named path differ.
    */
   private void renameMainProtocolInWorkspaceToOriginalNameIfNecessary() throws IOException
   {
      final File workspaceMainProtocolFile = this.workspace.mainProtocolFile();
      final File renamedMainProtocolFile = mainProtocolInWorkspaceWithDestinationFilename();
      if (!de.belsavo.util.Files.haveSamePath(workspaceMainProtocolFile, renamedMainProtocolFile))
         workspaceMainProtocolFile.renameTo(renamedMainProtocolFile);
   }
   
   private File mainProtocolInWorkspaceWithDestinationFilename()
   {
      return new File(this.workspace.protocolsDir(), nameOfDestinationMainProtocol());
   }
   
   /**
    * Both preconditions are checked before any name is read. With a MAIN_PROTOCOL input, the
    * input's file name is reused, so an input "run1.xml" becomes the main protocol's name in the
    * protocols directory. With any other input, the workspace's own name is kept, which makes the
    * rename a no-op.
    */
   private String nameOfDestinationMainProtocol()
   {
      Precondition.requireNotNull(this.initialPaths, "input paths should not be null");
      Precondition.require(this.workspace.isActive(), "workspace should be active");
      return this.initialPaths.format == InitialPaths.InputFormat.MAIN_PROTOCOL
                               ? this.initialPaths.mainProtocol.some().getName()
                               : this.workspace.mainProtocolFile().getName();
   }
   
   String getTestCaseSetID(int tcsIndex)
   {
      // Returns null before `init` has filled `summary`, and for an index at or past the number of
      // prepared sets.
      return this.summary != null && tcsIndex < this.summary.testCaseSetCount() ? this.summary.getTestCaseSetAt(tcsIndex).id() : null;
   }
   
   @Override
   public void reset()
   {
      // Clears only what `init` set; the workspace and the current test case set node are left as
      // they are.
      super.reset();
      this.initialPaths = null;
      this.summary = null;
      this.sourceAttribute = Option.none();
   }
}
