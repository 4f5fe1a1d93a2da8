package de.belsavo.itep.extern;

import de.belsavo.itbmta.exception.MtaException;
import de.belsavo.itep.core.XMLHelpers;
import de.belsavo.util.Files;
import de.belsavo.util.Suffix;
import de.belsavo.util.XMLUtils;
import de.belsavo.util.functional.Option;
import de.belsavo.util.zip.ZipUtils;

import itorx.datamodel.ItorxWorkSpace;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps an ItorxWorkSpace and copies its paths into fields after initialization. It also owns a
 * temp directory with one subdirectory per test case set, each holding report.xml and
 * protocol.xml. All path fields stay null until one of the init methods has run.
 */
public class ItepWorkSpace {

    private static final String PROTOCOL_FILE_SUFFIX = ".xml";

    /** The {@link ItorxWorkSpace} of this {@link ItepWorkSpace}. */
    private final ItorxWorkSpace itorx = new ItorxWorkSpace();

    /** The input {@link File} with which this {@link ItepWorkSpace} was initialized. */
    private File inputFile;

    /** True, if this {@link ItepWorkSpace} has been successfully initialized. */
    private boolean active = false;

    /** The file location of this {@link ItepWorkSpace}. */
    private File workSpaceDir;
    
    /** The temporary directory holding the per test case set report and protocol files. */
    private File tempDir;

    /** The report.xml file. May not exist */
    private File xmlReportFile;
    /** The directory with the protocolX.xml files. May be empty. */
    private File protocolsDir;
    /** The directory with the imported/generated attachments. May be empty. */
    private File attachmentsDir;
    /** The {@link File} in the {@link WorkSpace} that contains the XML Test protocol. */
    private File mainProtocolFile;


    public ItepWorkSpace() {
    }

    /**
     * Initializes this new {@link ItepWorkSpace} with the given {@link File}.
     *
     * @param zipFile the {@link File} to use.
     */
    public void initWithZipFile(final File zipFile) throws MtaException {
        // The itorx workspace must be initialized first, because initPaths reads every path from
        // it.
        itorx.initWithZipFile(zipFile, false);
        inputFile = zipFile;
        initPaths(itorx);
    }

    /**
     * Initializes this {@link ItepWorkSpace} with the given XML {@link File}s.
     *
     * @param firstFile the {@link File}s to use.
     *
     * @throws MtaException if any problem occurs while creating the {@link WorkSpace} initialization.
     */
    public void initWithXmlFiles(final File firstFile) throws MtaException {
        itorx.initWithXmlFiles(firstFile, null);
        inputFile = firstFile;
        initPaths(itorx);
    }

    /**
     * Marks the workspace active and copies the paths. Every call creates a new temp directory, so
     * calling an init method twice gives a different tempDir.
     */
    private void initPaths(final ItorxWorkSpace itorxWorkSpace) {
        active = true;
        workSpaceDir = itorxWorkSpace.workSpaceDir();
        xmlReportFile = itorxWorkSpace.xmlReportFile();
        protocolsDir = itorxWorkSpace.protocolsDir();
        attachmentsDir = itorxWorkSpace.attachmentsDir();
        mainProtocolFile = itorxWorkSpace.mainProtocolFile();
        tempDir = createTempDirectory("itep-workspace");
    }


    /**
     * Loads the report file for the given TestCaseSet.
     *
     * @param tcsId the identifier of the test case set of which the report is to be loaded.
     *
     * @return an {@code Option<Element>} of the report's root element.
     */
    public Option<Element> loadSubReport(final String tcsId) {
        return XMLUtils.getXmlSourceRootElement(subReportFile(tcsId));
    }

    public Option<Element> loadSubMainProtocol(final String tcsId) {
        return XMLUtils.getXmlSourceRootElement(subMainProtocolFile(tcsId));
    }

    /**
     * Merges the test cases of the sub main protocols of the given test case sets into the main protocol file.
     *
     * @return false if the merged protocol could not be built or written
     */
    public boolean mergeSubMainProtocols(final List<String> testCaseSetIds, final Option<String> sourceAttribute, final String encoding) {
        boolean ok = true;
        try {
            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            final Document doc = docBuilder.newDocument();
            Element root = doc.createElement("itb-import-report");
            // When no source attribute is given, the merged root points to "../report.xml".
            root.setAttribute("source", sourceAttribute.getOrElse("../report.xml"));
            for (String tcsId : testCaseSetIds) {
                Option<Element> maybeElement = loadSubMainProtocol(tcsId);
                // Test case sets whose protocol cannot be loaded are skipped. The merged file can
                // therefore hold fewer entries than there are ids, and an empty id list writes a
                // root with no children.
                if (maybeElement.isNone()) {
                    continue;
                }
                final Node tcsNode = XMLHelpers.getChildByName(maybeElement.some(), "test-case");
                // The node belongs to another Document, so it must be imported (deep, with its
                // subtree) before it can be appended here.
                root.appendChild(doc.importNode(tcsNode, true));
            }
            // The root is attached only after all children are collected, and the result
            // overwrites mainProtocolFile.
            doc.appendChild(root);
            XMLHelpers.writeDocument2File(doc, mainProtocolFile, encoding);
        } catch (IOException | ParserConfigurationException e) {
            ok = false;
        }
        return ok;
    }

    private static File createTempDirectory(final String prefixName) {
        // The temp root is <user.home>/belsavoTestBench/tmp. The mkdirs result is ignored because
        // the directory may already exist.
        File tempDir = new File(System.getProperty("user.home") + File.separator + "belsavoTestBench" + File.separator + "tmp");
        tempDir.mkdirs();
        return Files.createTempDirectory(prefixName, tempDir);
    }


    /**
     * Creates the per-test-case-set directory as a side effect, so the returned file has an
     * existing parent. The file itself is not created.
     */
    public File subReportFile(final String tcsId) {
        final File tcsDir = new File(tempDir, tcsId);
        tcsDir.mkdirs();
        return new File(tcsDir, "report.xml");
    }

    public File subMainProtocolFile(final String tcsId) {
        final File tcsDir = new File(tempDir, tcsId);
        tcsDir.mkdirs();
        return new File(tcsDir, "protocol.xml");
    }

    public File subDetailedProtocolFile(final String tcsId) {
        final File subMainProtocolFile = subMainProtocolFile(tcsId);
        return testCaseSetProtocolFile(subMainProtocolFile, tcsId);
    }

    public File detailedTestCaseSetProtocol(final String tcsId) {
        return testCaseSetProtocolFile(mainProtocolFile, tcsId);
    }

    /**
     * The id is inserted before the suffix. For example, if cutExtension yields /w/protocol, id 7
     * gives /w/protocol_testCase_7.xml.
     */
    private static File testCaseSetProtocolFile(final File mainProtocolFile, final String tcsId) {
        return new File(Files.cutExtension(mainProtocolFile.getAbsolutePath()) + "_testCase_" + tcsId + PROTOCOL_FILE_SUFFIX);
    }

    /**
     * @return True, if this {@link ItepWorkSpace} has been successfully initialized.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return The file location of this {@link ItepWorkSpace}.
     */
    public File workSpaceDir() {
        return workSpaceDir;
    }

    /**
     * @return The temporary directory used by this {@link ItepWorkSpace}.
     */
    public File tempDir() {
        return tempDir;
    }

    /**
     * @return The location of the report.xml file in this workspace.
     */
    public File xmlReportFile() {
        return xmlReportFile;
    }

    /**
     * @return The directory with the protocol files in this workspace.
     */
    public File protocolsDir() {
        return protocolsDir;
    }

    /**
     * @return The directory with the attachments in this workspace.
     */
    public File attachmentsDir() {
        return attachmentsDir;
    }

    /**
     * @return The {@link File} in the {@link WorkSpace} that contains the XML Test protocol.
     */
    public File mainProtocolFile() {
        return mainProtocolFile;
    }

    /**
     * Saves the contents of the workspace directory as a Zip file with the given name.
     *
     * @param newZipFile the location and name of the new zip file.
     *
     * @throws IOException if the Zip file could not be written. In that case a partially written Zip file may exist.
     */
    public void saveZipFileAs(final File newZipFile) throws IOException {
        ZipUtils.zipDirectory(workSpaceDir.getPath(), newZipFile.getPath());
    }

    /**
     * Deletes the complete contents of this {@link ItepWorkSpace} and marks it as inactive.
     *
     * @return true if the workspace was not active or its directory could be deleted, false otherwise.
     */
    public boolean resetAndDeleteFiles() {
        // An inactive workspace deletes nothing and reports success. Otherwise active is cleared
        // before deleting, so the workspace is inactive even if deletion fails. Only the result of
        // deleting workSpaceDir is returned; the tempDir result is ignored.
        if (!active) {
            return true;
        }
        active = false;
        Files.deleteDirectory(tempDir);
        return Files.deleteDirectory(workSpaceDir);
    }

    public String inputFormat() {
        // For zip input the format is read from the extracted report.xml; otherwise it is read
        // from the input XML file itself. This requires a prior init call.
        if ("zip".equalsIgnoreCase(Suffix.of(inputFile))) {
            return XMLHelpers.getXMLMainType(xmlReportFile);
        }
        return XMLHelpers.getXMLMainType(inputFile);
    }

    /** @return the memory amount of this JVM in MB, as a String */
    public static String totalMemory() {
        System.gc(); // trigger the GC in order to get the optimal result
        // Reports the heap currently reserved by the JVM, not the heap in use, in MiB. For
        // example, 3221225472 bytes gives "3072.00 MB". The decimal separator follows the default
        // locale.
        return String.format("%.2f MB", Runtime.getRuntime().totalMemory() / Math.pow(2, 20));
    }
}
