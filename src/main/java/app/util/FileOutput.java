package app.util;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends text to files in the working directory. One instance serves the whole program, and calls
 * from several threads are written one at a time.
 */
public class FileOutput {
    private static final FileOutput instance = new FileOutput();

    private FileOutput() {
    }

    public static FileOutput getInstance() {
        return instance;
    }

    /**
     * Appends contents, as given, to filename, creating the file when it is absent.
     */
    public synchronized void logToFile(String filename, String contents) {
        try (FileWriter out = new FileWriter(filename, true)) {
            out.write(contents);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
