/*
 * Checks that FileOutput's single instance keeps each append whole when four threads write to one
 * file at once.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FileOutputTest {

    @Test
    void appendsFromSeveralThreadsWithoutInterleaving() throws Exception {
        Path file = Paths.get("target", "FileOutputTest.log");
        Files.deleteIfExists(file);
        List<Thread> threads = new ArrayList<Thread>();
        // Characters a to d give four threads; at 20 appends each, the file should hold 80 lines
        // of 20000 characters.
        for (char c = 'a'; c < 'e'; c++) {
            // Longer than one write of the file's buffer, so unsynchronized calls would mix.
            final String line = String.valueOf(c).repeat(20000) + "\n";
            Thread t = new Thread(() -> {
                for (int i = 0; i < 20; i++) {
                    FileOutput.getInstance().logToFile(file.toString(), line);
                }
            });
            threads.add(t);
            t.start();
        }
        for (Thread t : threads) {
            t.join(30000);
        }
        List<String> lines = Files.readAllLines(file);
        assertEquals(80, lines.size());
        // A line mixing two threads' output would not be one character repeated, and a split line
        // would also change the count.
        for (String line : lines) {
            assertEquals(String.valueOf(line.charAt(0)).repeat(20000), line);
        }
    }
}
