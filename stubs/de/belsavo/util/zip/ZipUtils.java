// Stand-in for the library de.belsavo.util, which no registry serves: only what this project calls.
package de.belsavo.util.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    private ZipUtils() {
    }

    /** Writes the contents of the directory into a new zip file, with paths relative to the directory. */
    public static void zipDirectory(final String directory, final String zipFile) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            addChildren(zip, new File(directory), "");
        }
    }

    private static void addChildren(final ZipOutputStream zip, final File directory, final String prefix) throws IOException {
        final File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("not a readable directory: " + directory);
        }
        for (final File child : children) {
            final String name = prefix + child.getName();
            if (child.isDirectory()) {
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                addChildren(zip, child, name + "/");
            } else {
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(child.toPath(), zip);
                zip.closeEntry();
            }
        }
    }
}
