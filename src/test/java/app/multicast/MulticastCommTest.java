/*
 * Runs MulticastComm members inside the test JVM, each wrapped in a Peer that records what its
 * listener is told, and checks tree choice, delivery, loss reports and the dropping of an
 * unreachable member. A java.util.logging handler on MulticastComm's logger name collects the
 * messages logged there, so tests can wait for the exact tree lines. stop makes each peer leave
 * and kills any child process.
 */
package app.multicast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MulticastCommTest {
    private final Logger logger = Logger.getLogger(MulticastComm.class.getName());
    /**
     * Copy-on-write because records arrive from the listening threads while the test thread reads
     * the list.
     */
    private final List<String> logged = new CopyOnWriteArrayList<String>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private final List<Peer> peers = new ArrayList<Peer>();
    private Process child;

    /** A member as App and TestApp build it, keeping what its listener is told. */
    private class Peer implements MsgRcvListener {
        final MulticastComm comm;
        final List<String> received = new CopyOnWriteArrayList<String>();
        final List<Map<String, Set<Integer>>> lost = new CopyOnWriteArrayList<Map<String, Set<Integer>>>();

        Peer(String id, int statusPort) {
            // The comm port is the status port plus one, e.g. 47010 and 47011 for a; every test
            // uses ports of its own, since earlier peers keep listening in this JVM after leave.
            comm = new MulticastComm(id, statusPort + 1, statusPort);
            comm.addMsgRcvListener(this);
            peers.add(this);
        }

        @Override
        public void msgReceived(Msg msg) {
            // Recorded as source:contents, e.g. a:hello.
            received.add(msg.getSource() + ":" + msg.getContents());
        }

        @Override
        public void msgLost(Map<String, Set<Integer>> lostMsg) {
            lost.add(lostMsg);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    private void awaitLog(String line) throws InterruptedException {
        // Whole-message equality, so the line must match exactly, not just contain the text.
        await(() -> logged.contains(line));
    }

    @BeforeEach
    void captureLog() {
        logger.addHandler(handler);
    }

    @AfterEach
    void stop() throws InterruptedException {
        for (Peer peer : peers) {
            peer.comm.leave();
        }
        if (child != null) {
            child.destroyForcibly().waitFor();
        }
        logger.removeHandler(handler);
    }

    @Test
    void costsDecideTheTree() throws Exception {
        Peer a = new Peer("a", 47010);
        Peer b = new Peer("b", 47020);
        Peer c = new Peer("c", 47030);
        // a-c then costs 1 + 5, more than a-b and b-c (2 each).
        c.comm.setUserCost("a", 5);
        a.comm.connect("", 0);
        b.comm.connect("127.0.0.1", 47010);
        c.comm.connect("127.0.0.1", 47010);
        // c's own connect runs changed() before returning, so its line is already logged; b logs
        // its line on a listening thread when told ADD of c, hence the wait. With link costs 2, 2
        // and 6, the tree from a takes a-b, then b-c.
        assertTrue(logged.contains("Members [a, b, c]; tree neighbours of c: [b]"), logged.toString());
        awaitLog("Members [a, b, c]; tree neighbours of b: [a, c]");
        a.comm.synchronizedSend("hello");
        await(() -> c.received.contains("a:hello"));
    }

    @Test
    void memberThatRejoinsIsToldWhatItMissed() throws Exception {
        Peer a = new Peer("a", 47040);
        Peer b = new Peer("b", 47050);
        a.comm.connect("", 0);
        b.comm.connect("127.0.0.1", 47040);
        a.comm.synchronizedSend("1");
        b.comm.synchronizedSend("1");
        await(() -> b.received.contains("a:1") && a.received.contains("b:1"));
        // a already logged Members [a] on its first connect, so the log is cleared to let only the
        // line written after b leaves match.
        logged.clear();
        b.comm.leave();
        awaitLog("Members [a]; tree neighbours of a: []");
        a.comm.synchronizedSend("2");
        a.comm.synchronizedSend("3");
        b.comm.synchronizedSend("2");
        b.comm.connect("127.0.0.1", 47040);
        // b still holds 1 as a's last number, so number 4 reports 2 and 3 as lost; those two went
        // out while a had no neighbours and reached nobody.
        a.comm.synchronizedSend("4");
        b.comm.synchronizedSend("3");
        await(() -> b.received.contains("a:4") && a.received.contains("b:3"));
        assertFalse(b.received.contains("a:2"));
        assertEquals(List.of(Map.of("a", Set.of(2, 3))), b.lost);
        // a forgot b's last number when b joined again, so b's number 2 is not reported.
        assertTrue(a.lost.isEmpty(), a.lost.toString());
    }

    @Test
    void memberStoppedWithoutLeavingIsDropped() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // An App process as B with status port 47060; "B" sorts before the lowercase ids, so the
        // list reads [B, a, c] and the tree is built from B.
        child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "App", "-s", "-u", "B",
            "-p", "47061:47060").redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
        Peer a = new Peer("a", 47070);
        Peer c = new Peer("c", 47080);
        await(() -> {
            try {
                // Retried until the child accepts; a's own ports open on the first attempt, which
                // sets listening, so later attempts don't open them again.
                a.comm.connect("127.0.0.1", 47060);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        c.comm.connect("127.0.0.1", 47060);
        // a's only neighbour is B, so a:w reaches c through B.
        awaitLog("Members [B, a, c]; tree neighbours of a: [B]");
        a.comm.synchronizedSend("w");
        await(() -> c.received.contains("a:w"));
        child.destroyForcibly().waitFor();
        // The first message fails on B and is not sent again; the next goes straight to c.
        a.comm.synchronizedSend("x");
        a.comm.synchronizedSend("y");
        await(() -> c.received.contains("a:y"));
        assertFalse(c.received.contains("a:x"));
        // After x fails, a drops B and its tree becomes a-c; c's last number from a is 1 (w), so
        // y, number 3, reports 2.
        assertTrue(c.lost.contains(Map.of("a", Set.of(2))), c.lost.toString());
    }

    @Test
    void connectWhereNobodyListensThrows() {
        Peer a = new Peer("a", 47090);
        // connect opens a's own ports first; the socket to 47099, where nothing listens, then
        // throws.
        assertThrows(IOException.class, () -> a.comm.connect("127.0.0.1", 47099));
    }
}
