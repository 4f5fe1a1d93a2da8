// Stand-in for the library de.belsavo.itbmta, which no registry serves: the protocol generator,
// with only what this project calls. It turns the export report of one test case set into the
// sub main protocol and the detailed test case set protocol.
package de.belsavo.itbmta.mtaconvert;

import de.belsavo.itbmta.exception.MtaException;
import de.belsavo.itbmta.gui.ErrorRefValueManagement;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class AbstractMtaTreeModel {

    /** A set with more planned test cases than this is taken only when handleTooManyTestCasesWarning agrees. */
    private static final int MANY_TEST_CASES = 1000;

    private static final String UNDEFINED = "UNDEFINED";

    /** The report's test-case element; null until setupData has taken a set. */
    private Element testCaseSet;

    public AbstractMtaTreeModel() {
    }

    public void clearTree() {
        testCaseSet = null;
    }

    /**
     * Reads the export report of one test case set. False when it holds no test case set or the
     * hook declines a very large one; MtaException when the file cannot be read as XML.
     */
    public boolean setupData(final File report) throws MtaException {
        clearTree();
        final Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report);
        } catch (final SAXException | IOException | ParserConfigurationException e) {
            throw new MtaException("could not read report " + report, e);
        }
        final Element root = document.getDocumentElement();
        final Element set = "itb-export-report".equals(root.getNodeName()) ? child(root, "test-case") : null;
        if (set == null) {
            return false;
        }
        final int testCases = children(child(set, "tc-spec-param-properties"), "parametercombination").size();
        if (testCases > MANY_TEST_CASES && !handleTooManyTestCasesWarning(report, testCases)) {
            return false;
        }
        testCaseSet = set;
        return true;
    }

    /** Asked before a set with more than MANY_TEST_CASES planned test cases is taken; true takes it. */
    protected abstract boolean handleTooManyTestCasesWarning(File file, int noOfTestCases);

    /**
     * Appends the sub main protocol of the set read by setupData to out, without an XML
     * declaration, and writes the detailed test case set protocol beside mainProtocolFile as
     * "[main protocol name without .xml]_testCase_[id].xml".
     */
    public void report(final File mainProtocolFile, final File reportFile, final StringBuffer out) throws IOException {
        final String id = testCaseSet.getAttribute("id");
        final String mainName = mainProtocolFile.getName();
        final String logfile = (mainName.endsWith(".xml") ? mainName.substring(0, mainName.length() - 4) : mainName)
            + "_testCase_" + id + ".xml";

        final Document main = newDocument();
        final Element mainRoot = append(main, main, "itb-import-report");
        mainRoot.setAttribute("source", reportFile.getName());
        final Element mainSet = append(main, mainRoot, "test-case");
        mainSet.setAttribute("id", id);
        mainSet.setAttribute("uid", testCaseSet.getAttribute("uid"));
        mainSet.setAttribute("logfile", logfile);
        appendResultElements(main, mainSet);
        appendCopyOrEmpty(main, mainSet, child(testCaseSet, "spec-keywords"), "spec-keywords");
        final Element execProperties = append(main, mainSet, "tc-exec-param-properties");

        final Document detailed = newDocument();
        final Element detailedRoot = append(detailed, detailed, "test-case-set-protocol");
        detailedRoot.setAttribute("id", id);
        detailedRoot.setAttribute("uid", testCaseSet.getAttribute("uid"));

        final Element topStep = child(child(testCaseSet, "actions-and-reactions"), "step");
        final List<Node> execCases = children(child(testCaseSet, "tc-exec-param-properties"), "parametercombination");
        for (final Node spec : children(child(testCaseSet, "tc-spec-param-properties"), "parametercombination")) {
            final Element exec = withUid(execCases, ((Element) spec).getAttribute("uid"));
            final Map<String, Element> parameters = new LinkedHashMap<String, Element>();
            for (final Node parameter : children(spec, "parameter")) {
                parameters.put(((Element) parameter).getAttribute("name"), (Element) parameter);
            }
            for (final Node parameter : children(exec, "parameter")) {
                parameters.put(((Element) parameter).getAttribute("name"), (Element) parameter);
            }
            final Element execFields = child(exec, "UserDefinedFields");

            final Element mainCase = testCase(main, execProperties, (Element) spec);
            appendTestCaseParameters(main, mainCase, parameters);
            appendCopyOrEmpty(main, mainCase, execFields, "UserDefinedFields");

            final Element detailedCase = testCase(detailed, detailedRoot, (Element) spec);
            append(detailed, detailedCase, "spec-comment").setTextContent(textOf(child(spec, "spec-comment")));
            appendCopyOrEmpty(detailed, detailedCase, child(spec, "spec-keywords"), "spec-keywords");
            appendTestCaseParameters(detailed, detailedCase, parameters);
            appendCopyOrEmpty(detailed, detailedCase, execFields, "UserDefinedFields");
            appendStep(detailed, detailedCase, topStep, "", parameters);
        }

        final File detailedFile = new File(mainProtocolFile.getAbsoluteFile().getParentFile(), logfile);
        final StringWriter mainText = new StringWriter();
        try {
            final Transformer withoutDeclaration = TransformerFactory.newInstance().newTransformer();
            withoutDeclaration.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // The caller writes the buffer in an encoding of its own; character references fit any.
            withoutDeclaration.setOutputProperty(OutputKeys.ENCODING, "US-ASCII");
            withoutDeclaration.transform(new DOMSource(main), new StreamResult(mainText));
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(detailed), new StreamResult(detailedFile));
        } catch (final TransformerException e) {
            throw new IOException("could not write the protocols of test case set " + id, e);
        }
        out.append(mainText.toString());
    }

    private static Element testCase(final Document document, final Element parent, final Element spec) {
        final Element testCase = append(document, parent, "parametercombination");
        testCase.setAttribute("id", spec.getAttribute("id"));
        testCase.setAttribute("uid", spec.getAttribute("uid"));
        appendResultElements(document, testCase);
        return testCase;
    }

    /** exec-verdict, verdict, duration, comment and html-comment, as a walk that has not started leaves them. */
    private static void appendResultElements(final Document document, final Element element) {
        element.setAttribute("exec-verdict", UNDEFINED);
        final Element verdict = append(document, element, "verdict");
        verdict.setAttribute("value", UNDEFINED);
        verdict.setAttribute("time", "");
        append(document, element, "duration").setAttribute("value", "0");
        append(document, element, "comment");
        append(document, element, "html-comment");
    }

    /** A value is given for a test case parameter of type 1; one of type 0 is set during execution. */
    private static void appendTestCaseParameters(final Document document, final Element testCase, final Map<String, Element> parameters) {
        for (final Element parameter : parameters.values()) {
            final String value = textOf(child(parameter, "representative"));
            final Element copy = append(document, testCase, "parameter");
            copy.setAttribute("name", parameter.getAttribute("name"));
            copy.setAttribute("value", value);
            copy.setAttribute("parent-value", value);
            copy.setAttribute("confirmed", String.valueOf("1".equals(parameter.getAttribute("type"))));
            copy.setAttribute("type", parameter.getAttribute("type"));
        }
    }

    private void appendStep(final Document document, final Element parent, final Element reportStep, final String enclosingPhase,
                            final Map<String, Element> parameters) {
        final String phase = reportStep.hasAttribute("phase") ? reportStep.getAttribute("phase") : enclosingPhase;
        final Element step = append(document, parent, "step");
        step.setAttribute("name", reportStep.getAttribute("name"));
        if (!phase.isEmpty()) {
            step.setAttribute("phase", phase);
        }
        step.setAttribute("exec-verdict", UNDEFINED);
        copyChild(document, step, reportStep, "description");
        copyChild(document, step, reportStep, "remark");
        for (final Node node : elements(reportStep)) {
            if ("step".equals(node.getNodeName())) {
                appendStep(document, step, (Element) node, phase, parameters);
            } else if ("metawordCall".equals(node.getNodeName())) {
                appendInteraction(document, step, (Element) node, phase, parameters);
            }
        }
    }

    private void appendInteraction(final Document document, final Element step, final Element call, final String stepPhase,
                                   final Map<String, Element> parameters) {
        final Element interaction = append(document, step, "interaction");
        interaction.setAttribute("id", call.getAttribute("call_id"));
        for (final String attribute : new String[] {"name", "path", "type", "uid"}) {
            interaction.setAttribute(attribute, call.getAttribute(attribute));
        }
        final String phase = call.hasAttribute("phase") ? call.getAttribute("phase") : stepPhase;
        if (!phase.isEmpty()) {
            interaction.setAttribute("phase", phase);
        }
        appendResultElements(document, interaction);
        copyChild(document, interaction, call, "description");
        copyChild(document, interaction, call, "remark");

        for (final Node node : children(call, "parameter")) {
            final Element formal = (Element) node;
            final Element parameter = append(document, interaction, "parameter");
            final Element value = document.createElement("value");
            if ("2".equals(formal.getAttribute("type"))) {
                final String bound = formal.getTextContent().trim();
                parameter.setAttribute("name", bound);
                final Element testCaseParameter = parameters.get(bound);
                if (testCaseParameter == null) {
                    ErrorRefValueManagement.getInstance().addMissingReference(
                        testCaseSet.getAttribute("id") + "/" + call.getAttribute("call_id") + ": " + bound);
                } else {
                    final Element representative = child(testCaseParameter, "representative");
                    value.setTextContent(textOf(representative));
                    for (final String attribute : new String[] {"reptype", "path"}) {
                        if (representative != null && representative.hasAttribute(attribute)) {
                            value.setAttribute(attribute, representative.getAttribute(attribute));
                        }
                    }
                }
            } else {
                parameter.setAttribute("name", formal.getAttribute("name"));
                value.setTextContent(formal.getTextContent());
            }
            parameter.setAttribute("type", formal.getAttribute("type"));
            parameter.setAttribute("uid", formal.getAttribute("uid"));
            parameter.setAttribute("confirmed", "false");
            parameter.appendChild(value);
        }
        for (final Node node : elements(call)) {
            if ("precondition".equals(node.getNodeName()) || "postcondition".equals(node.getNodeName())) {
                interaction.appendChild(document.importNode(node, true));
            }
        }
        copyChild(document, interaction, call, "advancedContent");
    }

    private static void copyChild(final Document document, final Element target, final Element source, final String name) {
        final Element original = child(source, name);
        if (original != null) {
            target.appendChild(document.importNode(original, true));
        }
    }

    private static void appendCopyOrEmpty(final Document document, final Element target, final Element original, final String name) {
        target.appendChild(original == null ? document.createElement(name) : document.importNode(original, true));
    }

    private static Element append(final Document document, final Node parent, final String name) {
        return (Element) parent.appendChild(document.createElement(name));
    }

    private static Element withUid(final List<Node> elements, final String uid) {
        for (final Node element : elements) {
            if (uid.equals(((Element) element).getAttribute("uid"))) {
                return (Element) element;
            }
        }
        return null;
    }

    private static String textOf(final Node node) {
        return node == null ? "" : node.getTextContent();
    }

    private static Element child(final Node parent, final String name) {
        final List<Node> children = children(parent, name);
        return children.isEmpty() ? null : (Element) children.get(0);
    }

    private static List<Node> children(final Node parent, final String name) {
        final List<Node> result = new ArrayList<Node>();
        for (final Node node : elements(parent)) {
            if (name.equals(node.getNodeName())) {
                result.add(node);
            }
        }
        return result;
    }

    private static List<Node> elements(final Node parent) {
        final List<Node> result = new ArrayList<Node>();
        if (parent != null) {
            final NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    result.add(nodes.item(i));
                }
            }
        }
        return result;
    }

    private static Document newDocument() throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (final ParserConfigurationException e) {
            throw new IOException(e);
        }
    }
}
