/*
 * Small file helpers for the server: reading lines from raw streams, checking existence and size,
 * appending, copying, deleting whole folders and making unique temporary names under TEMP_DIR. The
 * counter for temporary names is static state shared by all threads and guarded by the class lock.
 */
package ch.tormelia.appserver.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    /**
     * Appended to each temporary name after the clock value, so two names made in the same
     * millisecond still differ.
     */
    private static int tempCount = 0;

    /**
     * reads one line byte by byte, so that the rest of the stream
     * stays unread
     *
     * @return the line without CR/LF; null at the end of the stream
     */
    public static String readln(InputStream in) throws IOException {
        // Each byte is taken as one ISO-8859-1 character, so every byte value is kept; a CR is
        // dropped anywhere in the line, not only before LF, so the bytes "ab\r\n" give "ab".
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                return line.toString("ISO-8859-1");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        // An empty line before the end of the stream comes back as "", but a stream with no bytes
        // left returns null; a last line without LF is still returned.
        if (line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    public static boolean fileExists(String file) {
        // isFile is false for a directory, so only regular files count.
        return new File(file).isFile();
    }

    public static long getFileSize(String file) {
        // length gives 0 for a missing file, so 0 alone does not mean an empty file.
        return new File(file).length();
    }

    public static boolean isHTMLFile(String file) {
        // The check ignores case, so "INDEX.HTML" counts.
        String name = file.toLowerCase();
        return name.endsWith(".htm") || name.endsWith(".html");
    }

    public static void appendLine(String file, String line) {
        try {
            // Opens in append mode with the platform's default encoding; an IOException is logged
            // and not rethrown.
            FileWriter f = new FileWriter(file, true);
            f.write(line + "\r\n");
            f.close();
        } catch (IOException e) {
            Log.error("unable to append to " + file, e);
        }
    }

    /**
     * copies file into folder
     */
    public static void copyFile(String file, String folder) throws IOException {
        File source = new File(file);
        // A file of the same name already in folder is overwritten; folder must already exist.
        Files.copy(source.toPath(), new File(folder, source.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * deletes the directory with its content
     */
    public static void deleteDirectory(String dir) {
        // listFiles gives null for a missing path or a plain file, which skips the loop; the
        // results of delete are not checked, so a file that cannot be removed leaves its folders
        // in place without an error.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i].getPath());
                } else {
                    files[i].delete();
                }
            }
        }
        new File(dir).delete();
    }

    /**
     * @return a new unique name under the temporary directory
     */
    public static synchronized String createTempFile() {
        String name;
        do {
            // Loops until no file of that name exists; nothing is created here, so the name is
            // reserved only once the caller creates it, and the lock covers just the counter and
            // the check.
            name = ConfigDB.getTempDir() + File.separator + "tmp" + System.currentTimeMillis() + "_" + (tempCount++);
        } while (new File(name).exists());
        return name;
    }

    /**
     * @return a new directory under the temporary directory
     */
    public static String createTempDir() {
        String dir = createTempFile();
        // Creates the folder, with any missing parents, under the new unique name.
        new File(dir).mkdirs();
        return dir;
    }
}
