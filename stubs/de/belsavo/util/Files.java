// Stand-in for the library de.belsavo.util, which no registry serves: only what this project calls.
package de.belsavo.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class Files {

    private Files() {
    }

    /** A new, empty directory below parent whose name starts with prefix. */
    public static File createTempDirectory(final String prefix, final File parent) {
        try {
            return java.nio.file.Files.createTempDirectory(parent.toPath(), prefix).toFile();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes the directory with all its contents; true when it is gone. */
    public static boolean deleteDirectory(final File directory) {
        final File[] children = directory.listFiles();
        if (children != null) {
            for (final File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        directory.delete();
        return !directory.exists();
    }

    /** The path without the extension of its last name, e.g. "/w/protocol.xml" gives "/w/protocol". */
    public static String cutExtension(final String path) {
        final int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path;
    }

    /** Copies the contents of from into to, recursively, replacing files of the same name. */
    public static void copyDirectoryTo(final File from, final File to) throws IOException {
        java.nio.file.Files.createDirectories(to.toPath());
        final File[] children = from.listFiles();
        if (children == null) {
            throw new IOException("not a readable directory: " + from);
        }
        for (final File child : children) {
            final File target = new File(to, child.getName());
            if (child.isDirectory()) {
                copyDirectoryTo(child, target);
            } else {
                java.nio.file.Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static boolean haveSamePath(final File first, final File second) {
        return normalized(first).equals(normalized(second));
    }

    private static Path normalized(final File file) {
        return file.getAbsoluteFile().toPath().normalize();
    }
}
