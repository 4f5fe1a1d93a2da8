// Stand-in for the library itorx.datamodel, which no registry serves: the workspace, with only what
// this project calls.
package itorx.datamodel;

import de.belsavo.itbmta.exception.MtaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * One new directory per init, laid out as a workspace zip is: report.xml, protocols/ and
 * attachments/. It goes below [user.home]/belsavoTestBench/workspace.
 */
public class ItorxWorkSpace {

    private static final String MAIN_PROTOCOL = "protocol.xml";

    private File workSpaceDir;
    private File xmlReportFile;
    private File protocolsDir;
    private File attachmentsDir;
    private File mainProtocolFile;

    /**
     * Starts from an export report, or from a main protocol (itb-import-report) written by an
     * earlier run: then the report named by its source attribute, the protocol, the test case set
     * protocols named by its logfile attributes and an attachments directory beside the report are
     * taken over. The files that the report names by a path relative to itself go to the same path
     * in the workspace. The second file is not used here; this project passes null.
     */
    public void initWithXmlFiles(final File xmlFile, final File secondXmlFile) throws MtaException {
        final File input = xmlFile.getAbsoluteFile();
        final XmlHead head = XmlHead.of(input);
        createLayout();
        try {
            if ("itb-import-report".equals(head.root)) {
                final File source = new File(String.valueOf(head.source));
                final File report = source.isAbsolute() ? source : new File(input.getParentFile(), source.getPath());
                copy(report, xmlReportFile);
                copyNamedFiles(report, XmlHead.of(report));
                copy(input, new File(protocolsDir, input.getName()));
                for (final String logfile : head.logfiles) {
                    copy(new File(input.getParentFile(), logfile), new File(protocolsDir, logfile));
                }
                final File attachments = new File(report.getAbsoluteFile().getParentFile(), "attachments");
                if (attachments.isDirectory()) {
                    for (final File attachment : attachments.listFiles(File::isFile)) {
                        copy(attachment, new File(attachmentsDir, attachment.getName()));
                    }
                }
                mainProtocolFile = new File(protocolsDir, input.getName());
            } else {
                copy(input, xmlReportFile);
                copyNamedFiles(input, head);
            }
        } catch (final IOException e) {
            throw new MtaException("could not set up the workspace from " + input, e);
        }
    }

    /** Unpacks the workspace zip. The flag is not used here; this project passes false. */
    public void initWithZipFile(final File zipFile, final boolean flag) throws MtaException {
        createLayout();
        final Path root = workSpaceDir.toPath();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                final Path target = root.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (final IOException e) {
            throw new MtaException("could not unpack " + zipFile, e);
        }
        if (!xmlReportFile.isFile()) {
            throw new MtaException("no report.xml in " + zipFile);
        }
    }

    public File workSpaceDir() {
        return workSpaceDir;
    }

    public File xmlReportFile() {
        return xmlReportFile;
    }

    public File protocolsDir() {
        return protocolsDir;
    }

    public File attachmentsDir() {
        return attachmentsDir;
    }

    /** The main protocol in protocols/; it need not exist yet. */
    public File mainProtocolFile() {
        return mainProtocolFile;
    }

    private void createLayout() throws MtaException {
        try {
            final File parent = new File(System.getProperty("user.home"), "belsavoTestBench" + File.separator + "workspace");
            Files.createDirectories(parent.toPath());
            workSpaceDir = Files.createTempDirectory(parent.toPath(), "ws").toFile();
        } catch (final IOException e) {
            throw new MtaException("could not create a workspace directory", e);
        }
        xmlReportFile = new File(workSpaceDir, "report.xml");
        protocolsDir = new File(workSpaceDir, "protocols");
        attachmentsDir = new File(workSpaceDir, "attachments");
        protocolsDir.mkdirs();
        attachmentsDir.mkdirs();
        mainProtocolFile = new File(protocolsDir, MAIN_PROTOCOL);
    }

    /** Copies each file that the report names; one that is missing is passed over. */
    private void copyNamedFiles(final File report, final XmlHead head) throws IOException {
        for (final String path : head.namedFiles) {
            final File named = new File(report.getAbsoluteFile().getParentFile(), path);
            if (named.isFile()) {
                final File target = new File(workSpaceDir, path);
                target.getParentFile().mkdirs();
                copy(named, target);
            }
        }
    }

    /**
     * The root element's name and source attribute, the logfile of each test-case below it, and
     * the paths of the files it names: advanced content, attachment representatives and type 2
     * references.
     */
    private static final class XmlHead {
        private String root;
        private String source;
        private final List<String> logfiles = new ArrayList<String>();
        private final List<String> namedFiles = new ArrayList<String>();

        private static XmlHead of(final File xmlFile) throws MtaException {
            final XmlHead head = new XmlHead();
            try (InputStream in = new FileInputStream(xmlFile)) {
                final XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
                final Deque<String> open = new ArrayDeque<String>();
                while (reader.hasNext()) {
                    final int event = reader.next();
                    if (event == XMLStreamReader.START_ELEMENT) {
                        final String name = reader.getLocalName();
                        if (open.isEmpty()) {
                            head.root = name;
                            head.source = reader.getAttributeValue(null, "source");
                        } else if (open.size() == 1 && "test-case".equals(name)
                                && reader.getAttributeValue(null, "logfile") != null) {
                            head.logfiles.add(reader.getAttributeValue(null, "logfile"));
                        } else if ("representative".equals(name) && "attachment".equals(reader.getAttributeValue(null, "reptype"))
                                && reader.getAttributeValue(null, "path") != null) {
                            head.namedFiles.add(reader.getAttributeValue(null, "path"));
                        } else if ("content".equals(name) && "advancedContent".equals(open.peek())
                                || "reference".equals(name) && "2".equals(reader.getAttributeValue(null, "type"))) {
                            // reads up to and with the end tag
                            head.namedFiles.add(reader.getElementText());
                            continue;
                        }
                        open.push(name);
                    } else if (event == XMLStreamReader.END_ELEMENT) {
                        open.pop();
                    }
                }
                reader.close();
            } catch (final IOException | XMLStreamException e) {
                throw new MtaException("could not read " + xmlFile, e);
            }
            return head;
        }
    }

    private static void copy(final File from, final File to) throws IOException {
        if (!from.isFile()) {
            throw new IOException("missing file " + from);
        }
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
