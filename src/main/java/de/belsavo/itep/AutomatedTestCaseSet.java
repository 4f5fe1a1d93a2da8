/*
 * Indexes the interactions of one test case set protocol by the parameter combination (test case)
 * that encloses each one, and publishes set-level and test-case-level data as ItepVariables and
 * named string lists. load reads the set node from the main protocol when one is given, then
 * rebuilds the position-to-test-case index, then stores the global conditions; afterwards
 * currentTestCaseID is the test case at position 0. loadInteraction fills the current test case's
 * variables, and loadUDFsOfCurrentTestCase fills the user-defined field maps. The UDF getters and
 * the custom field accessors need loadUDFsOfCurrentTestCase to have run first, because those maps
 * start as null.
 */
package de.belsavo.itep;

import de.belsavo.itep.core.XMLHelpers;
import de.belsavo.util.XMLUtils;
import de.belsavo.util.functional.Option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class AutomatedTestCaseSet {
    /**
     * Maps a test case UID to its filter flag; it is filled by init and read by
     * isTestCaseFiltered.
     */
    private final Map<String, Boolean> testCaseIsFiltered;

    // test cases of the test case set
    private final List<String> interactions;
    /**
     * Keys are positions in interactionNodes, not running interaction numbers. A position holding
     * another kind of node, or an interaction without an id, gets no entry, so the keys can have
     * gaps. For example, nodes [interaction in PC "1", other node, interaction in PC "2"] give
     * {0:"1", 2:"2"}.
     */
    private final Map<Integer, String> interaction2TestCase;
    /**
     * Node list from the last loaded protocol; the indexes passed to interactionAt and
     * setCurrentTestCaseID are positions in this list.
     */
    private NodeList interactionNodes;
    private int interactionNodeCount;

    // details of some test case of the test case set
    private String currentTestCaseSetUID;
    private Node currentTestCaseNode;
    private String currentTestCaseID;

    // user-defined fields
    private Map<String, Node> userDefinedSpecFields;
    private Map<String, Node> userDefinedExecFields;
    /**
     * Maps each exec UDF label to its current value text; setCustomFieldValue overwrites entries
     * here, while userDefinedExecFields keeps the original nodes.
     */
    private Map<String, String> userDefinedFields;

    AutomatedTestCaseSet() {
        this.testCaseIsFiltered = new HashMap<>();
        this.interactions = new ArrayList<>();
        this.interaction2TestCase = new HashMap<>();
        this.interactionNodes = null;
        this.interactionNodeCount = 0;
        this.currentTestCaseSetUID = null;
        this.currentTestCaseNode = null;
        this.currentTestCaseID = "";
        this.userDefinedSpecFields = null;
        this.userDefinedExecFields = null;
        this.userDefinedFields = null;
    }

    /**
     * Replaces all earlier flags rather than merging with them, and copies the entries, so later
     * changes to the caller's map do not reach this object.
     */
    void init(Map<String, Boolean> testCaseIsFiltered) {
        this.testCaseIsFiltered.clear();
        this.testCaseIsFiltered.putAll(testCaseIsFiltered);
    }

    int interactionNodeCount() {
        return this.interactionNodeCount;
    }

    /**
     * The interaction index has to be rebuilt before currentTestCaseID is read from position 0. If
     * position 0 has no entry, HashMap.get yields null for that ID. The return value is true
     * exactly when a main protocol node was given; the caller uses it to reset its test case
     * index.
     */
    boolean load(Option<Element> tcsNodeInMainProtocol, TestCaseSetProtocol tcsProtocol, ItepVariables variables, Map<String, ItepStringList> itepStringLists, Map<String, List<Node>> conditions) {
        boolean shouldResetTestCaseIndex = tcsNodeInMainProtocol.isSome();
        if (tcsNodeInMainProtocol.isSome()) {
            loadDataFromMainProtocol(tcsNodeInMainProtocol.some(), variables, itepStringLists);
        }
        loadDataFromTestCaseSetProtocol(tcsProtocol);
        loadConditions(tcsNodeInMainProtocol, tcsProtocol, conditions);
        currentTestCaseID = interaction2TestCase.get(0);
        return shouldResetTestCaseIndex;
    }

    /**
     * Each call replaces all three UDF maps with new ones. It looks up the parameter combination
     * whose id attribute equals the given ID, then reads the label and value attributes of the
     * UserDefinedField nodes under spec-udfs and exec-udfs. With duplicate labels, each map keeps
     * the last node, while the name and value lists keep every occurrence in document order. Spec
     * UDFs go only into the spec node map and the lists, not into userDefinedFields.
     */
    void loadUDFsOfCurrentTestCase(
            String currentTestCaseID,
            TestCaseSetProtocol tcsProtocol,
            Map<String, ItepStringList> itepStringLists) {
        userDefinedSpecFields = new HashMap<>();
        userDefinedExecFields = new HashMap<>();
        userDefinedFields = new HashMap<>();
        List<String> specUDFNames = new ArrayList<>();
        List<String> specUDFValues = new ArrayList<>();
        List<String> execUDFNames = new ArrayList<>();
        List<String> execUDFValues = new ArrayList<>();

        // Searching for the current parameter combination
        Node iTorxPC,
                testCasePC = null;
        NodeList iTorxPCs = tcsProtocol.getParameterCombinationNodes();

        // The break keeps the first parameter combination whose id matches.
        for (int pcIndex = 0; pcIndex < iTorxPCs.getLength(); pcIndex++) {
            iTorxPC = iTorxPCs.item(pcIndex);
            if (XMLHelpers.getNullSafeAttributeByName(iTorxPC, "id").equals(currentTestCaseID)) {
                testCasePC = iTorxPCs.item(pcIndex);
                break;
            }
        }

        // Specification User Defined Fields
        Node specUDFsNode = XMLHelpers.getChildByNameNullable(testCasePC, "spec-udfs");
        if (specUDFsNode != null) {
            Node specUDFsSubNode = XMLHelpers.getChildByNameNullable(specUDFsNode, "UserDefinedFields");
            NodeList udfSpecNodes = XMLHelpers.findNamedChildNodesRecursive(specUDFsSubNode, "UserDefinedField");
            if (udfSpecNodes != null) {
                for (int udfIndex = 0; udfIndex < udfSpecNodes.getLength(); udfIndex++) {
                    Node udfSpecNode = udfSpecNodes.item(udfIndex);
                    String specUDFName = XMLHelpers.getNullSafeAttributeByName(udfSpecNode, "label");
                    String specUDFValue = XMLHelpers.getNullSafeAttributeByName(udfSpecNode, "value");

                    // Write the Custom Fields into the map
                    userDefinedSpecFields.put(specUDFName, udfSpecNode);

                    // Add the custom fields to the string arrays
                    specUDFNames.add(specUDFName);
                    specUDFValues.add(specUDFValue);
                }
            }
        }

        // Execution User Defined Fields
        Node execUDFsNode = XMLHelpers.getChildByNameNullable(testCasePC, "exec-udfs");
        if (execUDFsNode != null) {
            Node execUDFsSubNode = XMLHelpers.getChildByNameNullable(execUDFsNode, "UserDefinedFields");
            NodeList udfExecNodes = XMLHelpers.findNamedChildNodesRecursive(execUDFsSubNode, "UserDefinedField");
            if (udfExecNodes != null) {
                for (int udfIndex = 0; udfIndex < udfExecNodes.getLength(); udfIndex++) {
                    Node udfExecNode = udfExecNodes.item(udfIndex);
                    String execUDFName = XMLHelpers.getNullSafeAttributeByName(udfExecNode, "label");
                    String execUDFValue = XMLHelpers.getNullSafeAttributeByName(udfExecNode, "value");

                    // Write the Custom Fields into the map
                    userDefinedExecFields.put(execUDFName, udfExecNode);

                    // Add the custom fields to the string arrays
                    execUDFNames.add(execUDFName);
                    execUDFValues.add(execUDFValue);

                    // Write current Custom Fields Values into a separate map
                    userDefinedFields.put(execUDFName, execUDFValue);
                }
            }
        }

        // Re-write the Custom Fields value into a string array
        itepStringLists.put("%SpecUDFNames", new ItepStringList(specUDFNames));
        itepStringLists.put("%SpecUDFValues", new ItepStringList(specUDFValues));
        itepStringLists.put("%ExecUDFNames", new ItepStringList(execUDFNames));
        itepStringLists.put("%ExecUDFValues", new ItepStringList(execUDFValues));
    }

    Node getSpecUDFNode(String name) {
        return this.userDefinedSpecFields.get(name);
    }

    Node getExecUDFNode(String name) {
        return this.userDefinedExecFields.get(name);
    }

    Set<String> getSpecUDFNames() {
        return this.userDefinedSpecFields.keySet();
    }

    Set<String> getExecUDFNames() {
        return this.userDefinedExecFields.keySet();
    }

    void setCustomFieldValue(String name, String value) {
        this.userDefinedFields.put(name, value);
    }

    String getCustomFieldValue(String name) {
        return this.userDefinedFields.get(name);
    }

    Node currentTestCaseNode() {
        return this.currentTestCaseNode;
    }

    String currentTestCaseID() {
        return this.currentTestCaseID;
    }

    /**
     * A null interaction means the start of the set: the first node is used, or, when the set has
     * no interaction nodes, only $InteractionNumber is set to "0" and the test case variables keep
     * their old values.
     */
    void loadInteraction(
            Node currentInteraction,
            ItepVariables variables,
            Map<String, ItepStringList> itepStringLists) {

        Node tmpIA = null;
        if (currentInteraction == null) {
            if (this.interactionNodes.getLength() > 0) {
                tmpIA = this.interactionNodes.item(0);
            } else {
                variables.setVariable("$InteractionNumber", "0");
            }
        } else {
            tmpIA = currentInteraction;
        }

        if (tmpIA != null) {
            Node parentNode = tmpIA.getParentNode();
            // Climbs the ancestors until it reaches a parametercombination element; the
            // interaction is expected to sit under one.
            while (!parentNode.getNodeName().equals("parametercombination")) {
                parentNode = parentNode.getParentNode();
            }
            this.currentTestCaseNode = parentNode;

            // This uses the uid attribute, while interaction2TestCase stores the id attribute of
            // the same node, so $TestCaseUID and currentTestCaseID come from different attributes.
            String testCaseUID = parentNode.getAttributes().getNamedItem("uid").getNodeValue();
            variables.setVariable("$TestCaseUID", testCaseUID);

            String tcComment = XMLUtils.getChildTextValueByName(this.currentTestCaseNode, "spec-comment");
            variables.setVariable("$TestCaseSpecComment", tcComment);
            String tcExecComment = XMLUtils.getChildTextValueByName(this.currentTestCaseNode, "comment");
            variables.setVariable("$TestCaseExecComment", tcExecComment);

            fillSpecKeywordsList(this.currentTestCaseNode, "%TestCaseKeywords", itepStringLists);
        }
    }

    String firstTestCaseID() {
        currentTestCaseID = interaction2TestCase.get(0);
        return currentTestCaseID;
    }

    void setCurrentTestCaseID(int interactionIndex) {
        // Sets the ID to null when the position has no interaction entry.
        currentTestCaseID = interaction2TestCase.get(interactionIndex);
    }

    String testCaseIDOfInteraction(int interactionIndex) {
        return interaction2TestCase.get(interactionIndex);
    }

    /**
     * Calling equals on the given ID makes a missing entry yield false instead of an exception;
     * testCaseID itself must be non-null.
     */
    boolean interactionBelongsToTestCase(int interactionIndex, String testCaseID) {
        // The map keys are node positions; a position without an interaction has no entry.
        return testCaseID.equals(interaction2TestCase.get(interactionIndex));
    }

    // ======================================================
    // Private Methods
    // ======================================================

    private void loadConditions(Option<Element> tcsNodeInMainProtocol, TestCaseSetProtocol tcsProtocol, Map<String, List<Node>> conditions) {
        // Only global conditions are collected, from the tc-spec-conditions children of the main
        // protocol's set node. The three keys are written whenever the parameter-combination list
        // is non-null, with empty lists when no main node was given, so they replace the previous
        // set's entries. global-any holds the preconditions followed by the postconditions.
        NodeList paramCombinations = tcsProtocol.getParameterCombinationNodes();
        if (paramCombinations != null) {
            List<Node> preConditions = new ArrayList<>();
            List<Node> postConditions = new ArrayList<>();

            // Global Pre- and Post-Conditions
            if (tcsNodeInMainProtocol.isSome()) {
                Node currentTestCaseSet = tcsNodeInMainProtocol.some();
                List<Node> tcSpecConditions = XMLHelpers.getChildrenByName(currentTestCaseSet, "tc-spec-conditions");
                for (Node tcSpecCondition : tcSpecConditions) {
                    preConditions.addAll(XMLHelpers.getChildrenByName(tcSpecCondition, "precondition"));
                    postConditions.addAll(XMLHelpers.getChildrenByName(tcSpecCondition, "postcondition"));
                }
            }

            // Collect all Conditions
            List<Node> anyConditions = new ArrayList<>();
            anyConditions.addAll(preConditions);
            anyConditions.addAll(postConditions);

            conditions.put("global-pre", preConditions);
            conditions.put("global-post", postConditions);
            conditions.put("global-any", anyConditions);
        }
    }


    // Counts the Interactions of the current TestCase, stores the count in $InteractionCount and returns the Index of this TestCase
    int countInteractionsForCurrentTestCase(
            ItepVariables variables,
            String currentTestCaseID) {
        int iaCount = 0;
        int currentTCNum = -1;
        String oldTCID = "";
        // Trace with {0:"A", 1:"A", 2:"B", 3:"B", 4:"B"} and ID "B": the first loop raises
        // currentTCNum at position 0 (to 0) and at position 2 (to 1), then breaks at 2 and returns
        // 1; the second loop counts 3, so $InteractionCount is "3". With no interactions it
        // returns -1 and stores "0".
        for (int iaNum = 0; iaNum < interactionNodeCount; iaNum++) {
            // If the value of the current Interaction is not the same as the last one, then this is a new TestCase
            if (interaction2TestCase.containsKey(iaNum) && !interaction2TestCase.get(iaNum).equals(oldTCID)) {
                oldTCID = interaction2TestCase.get(iaNum);
                currentTCNum++;
            }
            // If the current TestCase has been found, break out of the loop
            if (oldTCID.equals(currentTestCaseID)) {
                break;
            }
        }
        for (int iaNum = 0; iaNum < interactionNodeCount; iaNum++) {
            if (interaction2TestCase.containsKey(iaNum) && interaction2TestCase.get(iaNum).equals(currentTestCaseID)) {
                iaCount++;
            }
        }
        variables.setVariable("$InteractionCount", String.valueOf(iaCount));
        return currentTCNum;
    }

    private void setVariableValue(ItepVariables variables, String variableName, Element tcsNode, String tagName) {
        // If the child tag is missing, the variable keeps whatever value it had before.
        Element childNode = XMLHelpers.getChildByName(tcsNode, tagName);
        if (childNode != null) {
            String value = childNode.getTextContent();
            if (variableName.equals("$TestCaseSetPath")) {
                // Drops the first character and everything from the last '/', then replaces each
                // remaining '/' with the first character of $ListSeparator. For example,
                // "/Root/Sub/Set" becomes "Root/Sub", and with separator "." it becomes
                // "Root.Sub".
                String tcPath = value.substring(1, value.lastIndexOf('/'));
                // Get List Separator
                tcPath = tcPath.replace('/', variables.getValue("$ListSeparator").charAt(0));
                variables.setVariable(variableName, tcPath);
            } else {
                variables.setVariable(variableName, value);
            }
        }
    }

    private void loadDataFromMainProtocol(
            Element tcsNodeInMainProtocol,
            ItepVariables variables,
            Map<String, ItepStringList> itepStringLists) {
        NodeList pcNodes = tcsNodeInMainProtocol.getElementsByTagName("parametercombination");
        // Counts every parametercombination descendant of the set node, not only its direct
        // children.
        variables.setVariable("$TestCaseCount", String.valueOf(pcNodes.getLength()));
        variables.setVariable("$TestCaseNumber", "0");

        setVariableValue(variables, "$TestCaseSetDescription", tcsNodeInMainProtocol, "spec-desc");
        setVariableValue(variables, "$TestCaseSetNumbering", tcsNodeInMainProtocol, "numbering");
        setVariableValue(variables, "$TestCaseSetName", tcsNodeInMainProtocol, "name");
        setVariableValue(variables, "$TestCaseSetPath", tcsNodeInMainProtocol, "path");

        // The set node must carry a uid attribute.
        currentTestCaseSetUID = tcsNodeInMainProtocol.getAttributes().getNamedItem("uid").getNodeValue();
        variables.setVariable("$TestCaseSetUID", currentTestCaseSetUID);

        String tcComment = XMLUtils.getChildTextValueByName(tcsNodeInMainProtocol, "comment");
        variables.setVariable("$TestCaseSetExecComment", tcComment);

        fillSpecKeywordsList(tcsNodeInMainProtocol, "%TestCaseSetKeywords", itepStringLists);
    }

    private void loadDataFromTestCaseSetProtocol(TestCaseSetProtocol tcsProtocol) {
        interactions.clear();
        interaction2TestCase.clear();

        interactionNodes = tcsProtocol.getInteractionNodes();
        // The count covers every node in the list, including nodes that are not interactions, so
        // loops over positions use this count rather than interactions.size().
        interactionNodeCount = interactionNodes.getLength();
        for (int nodeIndex = 0; nodeIndex < interactionNodeCount; nodeIndex++) {
            Node interaction = this.interactionNodes.item(nodeIndex);
            NamedNodeMap iAttrs = interaction.getAttributes();
            if (interaction.getNodeName().equals("interaction") &&
                    iAttrs != null &&
                    iAttrs.getNamedItem("id") != null) {
                String interactionID = iAttrs.getNamedItem("id").getNodeValue();
                interactions.add(interactionID);
                Node parentNode = interaction.getParentNode();
                while (!parentNode.getNodeName().equals("parametercombination")) {
                    parentNode = parentNode.getParentNode();
                }
                interaction2TestCase.put(nodeIndex, parentNode.getAttributes().getNamedItem("id").getNodeValue());
            }
        }
    }

    /**
     * Keywords with null or empty text are skipped. The list is stored even when empty, so a set
     * or test case without keywords replaces the previous list.
     */
    private void fillSpecKeywordsList(Node mainNode, String listName, Map<String, ItepStringList> itepStringLists) {
        Node specKeywordsNode = XMLHelpers.getChildByNameNullable(mainNode, "spec-keywords");
        List<String> keywords = new ArrayList<>();
        if (specKeywordsNode != null) {
            List<Node> keywordNodes = XMLUtils.allChildrenNamed("keyword", specKeywordsNode);
            for (Node keywordNode : keywordNodes) {
                String keyword = XMLUtils.getNodeTextValue(keywordNode);
                if (keyword != null && !keyword.isEmpty()) {
                    keywords.add(keyword);
                }
            }
        }
        itepStringLists.put(listName, new ItepStringList(keywords));
    }

    boolean isTestCaseFiltered(String tcUID) {
        Boolean filtered = testCaseIsFiltered.get(tcUID);
        // A UID missing from the map counts as not filtered.
        return filtered == null ? false : filtered;
    }

    /**
     * currentTestCaseID, currentTestCaseNode and the UDF maps are not cleared here; they keep
     * their values until the next load.
     */
    void reset() {
        testCaseIsFiltered.clear();
        interactionNodes = null;
        interaction2TestCase.clear();
        interactions.clear();
        interactionNodeCount = 0;
        currentTestCaseSetUID = null;
    }

    /**
     * The index is a node-list position, the same kind of key that interaction2TestCase uses.
     */
    Node interactionAt(int interactionIndex) {
        return interactionNodes.item(interactionIndex);
    }
}
