/*
 * Runs App, TestApp, EchoClient and the stub server as separate java processes, then waits within
 * a time limit for expected text in their output files. start records each process so stop kills
 * it after the test, pass or fail, and the echo tests first wait until the stub accepts on port
 * 1111.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the programs as a user does, each in its own JVM and working directory under target/it.
 */
class ProgramsTest {
    private static final Path IT = Paths.get("target", "it").toAbsolutePath();
    private final List<Process> started = new ArrayList<Process>();

    /** Starts java with args in dir; stdout and stderr go to dir/NAME.out. */
    private Process start(Path dir, String name, String... args) throws IOException {
        Files.createDirectories(dir);
        List<String> command = new ArrayList<String>(List.of(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Dserver.ip=127.0.0.1", "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        // Standard error joins NAME.out, and each start truncates that file, so a second start
        // under the same name in one directory replaces the first run's output.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve(name + ".out").toFile()).start();
        started.add(p);
        return p;
    }

    /**
     * Rereads the whole file every 200 ms until it contains text; a missing file counts as no
     * match, and seconds of 20 means failing once 20000 ms have passed.
     */
    private static void await(Path file, String text, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!(Files.exists(file) && Files.readString(file).contains(text))) {
            assertTrue(System.currentTimeMillis() < end, file + " has no " + text);
            Thread.sleep(200);
        }
    }

    @AfterEach
    void stop() throws InterruptedException {
        for (Process p : started) {
            p.destroyForcibly().waitFor();
        }
    }

    @Test
    void twoAppPeersPrintEachOthersMessages() throws Exception {
        Path dir = IT.resolve("peers");
        start(dir, "a", "App", "-s", "-u", "A", "-p", "47101:47100");
        // Waiting for A's own message means A is up before B connects to 47100, the second number
        // of A's -p.
        await(dir.resolve("a.out"), "From: A", 20);
        start(dir, "b", "App", "-c", "127.0.0.1:47100", "-p", "47111:47110", "-u", "B");
        await(dir.resolve("a.out"), "From: B", 20);
        await(dir.resolve("b.out"), "From: A", 20);
    }

    @Test
    void appUserCostKeepsTheGlobalCost() throws Exception {
        Path dir = IT.resolve("costs");
        start(dir, "a", "App", "-s", "-u", "A", "-p", "47301:47300");
        await(dir.resolve("a.out"), "From: A", 20);
        start(dir, "b", "App", "-c", "127.0.0.1:47300", "-p", "47311:47310", "-u", "B", "-x", "0.5");
        await(dir.resolve("a.out"), "From: B", 20);
        // C's link to B costs 10 + 0.5, to A 1 + 1, and A to B 1 + 0.5.
        start(dir, "c", "App", "-c", "127.0.0.1:47300", "-p", "47321:47320", "-u", "C", "-x", "10", "-uc", "A", "1");
        // From those sums the tree takes A-B (1.5) and A-C (2) but not B-C (10.5), so C's only
        // neighbour is A; C's -x of 10 still prices its link to B, and -uc changes only the link
        // to A.
        await(dir.resolve("c.out"), "Members [A, B, C]; tree neighbours of C: [A]", 30);
    }

    @Test
    void appClientLeavesAndRejoinsOnItsOwn() throws Exception {
        Path dir = IT.resolve("reset");
        // Deleted so only a line written during this run can satisfy the await.
        Files.deleteIfExists(dir.resolve("c").resolve("lost_msg.log"));
        start(dir.resolve("s"), "s", "App", "-s", "-u", "S", "-p", "47201:47200");
        await(dir.resolve("s").resolve("s.out"), "From: S", 20);
        // C starts only once S has printed its own message, and the 180 s limit spans 90 of C's 2
        // s rounds.
        start(dir.resolve("c"), "c", "App", "-c", "127.0.0.1:47200", "-p", "47211:47210", "-u", "C");
        // Only a reset makes C miss S's messages; it leaves with probability 0.15 every 2 s.
        await(dir.resolve("c").resolve("lost_msg.log"), "S: ", 180);
    }

    @Test
    void testAppPeersMatchData() throws Exception {
        Path dir = IT.resolve("testapp");
        Files.createDirectories(dir);
        // Deleted so the await sees only this run's result.
        Files.deleteIfExists(dir.resolve("Match.txt"));
        Files.copy(Paths.get("trial_2.txt"), dir.resolve("trial_2.txt"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        start(dir, "s", "TestApp", "s");
        start(dir, "c", "TestApp", "c");
        await(dir.resolve("Match.txt"), "Data Matched", 30);
    }

    /** Runs EchoClient against stubs/EchoServer.java sending file twice, and returns its output. */
    private String echo(Path dir, String file) throws Exception {
        // A .java first argument makes java run that source file directly; the path is absolute
        // because the child runs in dir, and file and 2 become the stub's FILE and COUNT.
        Process server = start(dir, "server", Paths.get("stubs", "EchoServer.java").toAbsolutePath().toString(), file, "2");
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", 1111)) {
                break;
            } catch (IOException e) {
                assertTrue(System.currentTimeMillis() < end, "no EchoServer");
                Thread.sleep(200);
            }
        }
        // waitFor returns false if EchoClient still runs after 20 s, which fails the test; the
        // stub is then killed so the next call can bind 1111 again.
        assertTrue(start(dir, "client", "EchoClient").waitFor(20, TimeUnit.SECONDS));
        server.destroyForcibly().waitFor();
        return Files.readString(dir.resolve("client.out"));
    }

    @Test
    void echoClientChecksEachMessage() throws Exception {
        Path dir = IT.resolve("echo");
        Files.createDirectories(dir);
        // Deleted so the final check reads only what this test's runs wrote.
        Files.deleteIfExists(dir.resolve("A_no_match.txt"));
        // The two inputs differ only in the final newline, and the stub sends each of them twice.
        Files.writeString(dir.resolve("trial_2.txt"), "one\ntwo\n");
        Files.writeString(dir.resolve("other.txt"), "one\ntwo");
        assertTrue(echo(dir, "trial_2.txt").contains("header malformed: EOF"));
        assertTrue(echo(dir, "other.txt").startsWith("does not match"));
        assertTrue(Files.readString(dir.resolve("A_no_match.txt")).equals("one\ntwo\n"));
    }
}
