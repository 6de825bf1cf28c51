/*
 * TestApp runs one side of a two-node test over MulticastComm. With argument "s" it runs as server
 * "A"; anything else runs as client "B", which targets the server's status port. Both nodes send
 * the text of ./trial_2.txt once a second. msgReceived checks every message from the other node
 * against that same text and appends the outcome to Match.txt. Only the client also leaves and
 * rejoins at random, every 2 seconds.
 */
import app.multicast.Msg;
import app.multicast.MsgRcvListener;
import app.multicast.MulticastComm;
import app.util.FileOutput;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestApp implements MsgRcvListener {
    /**
     * Read once in the constructor. Matches are reported only if the other node read identical
     * text.
     */
    private final String sentData;

    private final boolean isServer;
    private final String id;
    private final int statusPort;
    private final int commPort;
    private final String clientIP;
    private final int clientPort;

    private boolean hasConnect;

    private MulticastComm comm;
    private Log log = LogFactory.getLog(TestApp.class);

    /**
     * Set true in the constructor; the sender loop in send runs while it remains true.
     */
    private boolean sendAvailable;

    public TestApp(boolean isServer, String id, int statusPort, String clientIP, int clientPort) {

        this.isServer = isServer;
        this.id = id;
        this.statusPort = statusPort;
        // The comm port is always one above the status port: 1111 gives 1112, and 2222 gives 2223.
        this.commPort = this.statusPort + 1;
        this.clientIP = clientIP;
        this.clientPort = clientPort;

        sendAvailable = true;
        sentData = getTextContents("./trial_2.txt");

        comm = new MulticastComm(this.id, this.commPort, this.statusPort);
        comm.addMsgRcvListener(this);

        hasConnect = false;
    }

    public void runSim() {
        // The server also calls connect, with clientIP "" and the default clientPort 2222.
        connect();
        send();
        if (!isServer) {
            Thread t = new Thread() {

                @Override
                public void run() {
                    Random rand = new Random();
                    while (true) {
                        try {
                            sleep(2000);

                            // The same 85/15 split as App: above 0.15 it rejoins if disconnected,
                            // otherwise it leaves if connected.
                            if (rand.nextDouble() > 0.15) {
                                if (!hasConnect) {
                                    connect();
                                }
                            } else {
                                if (hasConnect) {
                                    disconnect();
                                }
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            t.start();
        }
    }

    private void connect() {
        try {
            System.out.println("Connect state");
            comm.connect(clientIP, clientPort);
            hasConnect = true;
        } catch (IOException e) {
            hasConnect = false;
            e.printStackTrace();
        }
    }

    private void disconnect() {
        System.out.println("Disconnect state");
        comm.leave();
        hasConnect = false;
    }

    private void send() {
        Thread t = new Thread() {

            @Override
            public void run() {
                // Sends the same text every second, even while disconnected. Exceptions are
                // printed and the loop continues.
                while (sendAvailable) {
                    try {
                        sleep(1000);
                        comm.synchronizedSend(sentData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    private String getTextContents(String filename) {
        File f = new File(filename);
        StringBuffer buffer = new StringBuffer();
        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            String line = "";
            String lineSep = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
                buffer.append(line);
                buffer.append(lineSep);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }


    @Override
    public void msgLost(Map<String, Set<Integer>> lostMsg) {
    }

    @Override
    public void msgReceived(Msg msg) {
        // Skips messages whose source equals this node's id, so only the other node's data is
        // compared.
        if (!msg.getSource().equals(id)) {
            String rcvedData = msg.getContents();
            boolean isMatch = rcvedData.equals(sentData);
            // On a mismatch both texts are logged in full, so differences can be compared in
            // Match.txt.
            String contents = isMatch ? "Data Matched\n" : "~~~~~~~~ Data Diff ~~~~~~~~\n" + "Sent:\n" + sentData + "\n\nRcv:\n" + rcvedData;
            FileOutput.getInstance().logToFile("Match.txt", contents);
            if (!isMatch) {
                log.warn("@@@@@@@@@@@@@@@@@@@ Fail to match @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            }
        }
    }

    public static void main(String[] args) {
        boolean isServer = true;
        String id = "A";
        int statusPort = 1111;
        String clientIP = "";
        int clientPort = 2222;
        // args[0] is required; running with no argument throws ArrayIndexOutOfBoundsException
        // before any setup.
        isServer = args[0].equals("s");
        if (!isServer) {
            id = "B";
            statusPort = 2222;
            clientIP = System.getProperty("server.ip", "203.0.113.10");
            clientPort = 1111;
        }
        TestApp app = new TestApp(isServer, id, statusPort, clientIP, clientPort);
        app.runSim();
    }
}
