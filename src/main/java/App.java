/*
 * App is a command-line node for a multicast chat built on MulticastComm. main parses options into
 * an App, which creates the comm layer, registers itself as the listener and calls connect. It
 * then starts a thread that sends one random canned string each second. For a client it also
 * starts a thread that randomly leaves and rejoins the group. Received messages are printed to
 * stdout, and lost sequence numbers are appended to lost_msg.log. main applies ports and costs to
 * comm before it calls connect.
 */
import app.multicast.Msg;
import app.multicast.MsgRcvListener;
import app.multicast.MulticastComm;
import app.util.FileOutput;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class App implements MsgRcvListener {
    private Log log = LogFactory.getLog(App.class);
    /**
     * Created in each constructor with this App registered as its listener, so msgReceived and
     * msgLost are called back from it.
     */
    private MulticastComm comm;
    /**
     * Stays "" for a server started with -s. testRandomReset uses that empty value to tell a
     * server from a client.
     */
    private String host = "";
    private int hostPort;
    /**
     * Set by connect and cleared by the reset thread, which reads it to decide whether to join or
     * leave.
     */
    private boolean hasConnect;

    /**
     * setupContents fills every slot from 0 to 49, and massRandomSend may pick any index below
     * contents.length. If this array is resized, the new slots must be filled too.
     */
    private String[] contents = new String[50];

    /**
     * Fills contents before the comm layer exists, so the array is complete before massRandomSend
     * can pick from it.
     */
    public App() {

        setupContents();
        comm = new MulticastComm();
        comm.addMsgRcvListener(this);
    }

    /**
     * The given id becomes this node's identity inside MulticastComm; the no-argument constructor
     * leaves that choice to MulticastComm.
     */
    public App(String id) {

        setupContents();

        comm = new MulticastComm(id);
        comm.addMsgRcvListener(this);
    }

    public void setPort(int commPort, int statusPort) {
        this.setCommPort(commPort);
        this.setStatusPort(statusPort);
    }

    public void setCommPort(int commPort) {
        comm.setCommPort(commPort);
    }

    public void setStatusPort(int statusPort) {
        comm.setStatusPort(statusPort);
    }

    public void setCost(double cost) {
        comm.setCost(cost);
    }

    /**
     * Unlike setCost, which passes one cost to comm, this records a cost for one named source
     * through setUserCost.
     */
    public void setCost(String source, double cost) {
        comm.setUserCost(source, cost);
    }

    /**
     * host and hostPort are stored before connecting so the reset thread can later rejoin with the
     * same values. hasConnect turns true only if comm.connect returns without throwing.
     */
    public void connect(String host, int statusPort) throws IOException {
        this.host = host;
        this.hostPort = statusPort;
        comm.connect(host, statusPort);
        hasConnect = true;
    }

    @Override
    public void msgReceived(Msg msg) {
        System.out.println("From: " + msg.getSource() + "\n ** " + msg.getContents());
    }

    public void send(String contents) {
        comm.synchronizedSend(contents);
    }

    /**
     * Starts a thread with no exit condition. An InterruptedException is printed and the loop
     * simply continues, so interrupting it does not stop sending.
     */
    public void massRandomSend() {
        Thread t = new Thread() {

            @Override
            public void run() {

                Random rand = new Random();
                while (true) {
                    try {
                        sleep(1000);
                        int noOfMsgToSend = 1;
                        for (int i = 0; i < noOfMsgToSend; i++) {
                            // rand.nextInt(50) yields 0 to 49, so any filled slot can be chosen.
                            // With noOfMsgToSend fixed at 1, this sends exactly one message per
                            // second.
                            send(contents[rand.nextInt(contents.length)]);
                        }

                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }

            }
        };
        t.start();
    }

    public void testRandomReset() {
        // Only a client (-c) toggles its membership; a server (host "") keeps it.
        if (host.isEmpty()) {
            return;
        }
        // Every 2 seconds a uniform draw in [0,1) decides the state. Above 0.15 (about 85% of
        // draws) it rejoins if disconnected; otherwise it leaves if connected. For example, a draw
        // of 0.10 while connected calls leave.
        Thread t = new Thread() {

            @Override
            public void run() {
                Random rand = new Random();
                while (true) {
                    try {
                        sleep(2000);
                        if (rand.nextDouble() > 0.15) {
                            if (!hasConnect) {
                                connect(host, hostPort);
                            }
                        } else if (hasConnect) {
                            comm.leave();
                            hasConnect = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    @Override
    public void msgLost(Map<String, Set<Integer>> lostMsg) {
        // Writes one line per source in the map's iteration order. For example, {B=[3, 5]}
        // produces "B: 3, 5, ", so every number keeps a trailing comma and space.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<<<<<<<<<- Lost Messages ->>>>>>>>>>>\n");
        Iterator<String> keysIter = lostMsg.keySet().iterator();
        while (keysIter.hasNext()) {
            String sourceId = keysIter.next();
            buffer.append(sourceId + ": ");
            Iterator<Integer> iterSet = lostMsg.get(sourceId).iterator();
            while(iterSet.hasNext()) {
                buffer.append(iterSet.next() + ", ");
            }
            buffer.append("\n");
        }
        FileOutput.getInstance().logToFile("lost_msg.log", buffer.toString());
    }

    private void setupContents() {

        this.contents[0] = "<plugins.Message>\n"
            + "\t<type>GET_MAP</type>\n"
            + "\t<sender>sender2</sender>\n"
            + "\t<content class=\"plugins.GetMapMessageContent\">\n"
            + "\t\t<vector__clock>{sender2=1337907916}</vector__clock>\n"
            + "\t</content>\n" + "</plugins.Message>";

        this.contents[1] = "Yes, there are commas, and no errors";
        this.contents[2] = "Testing on commas, here, there,";
        this.contents[3] = ",starts commma, ends comma,";
        this.contents[4] = "commas, xmas, commas, !! ";

        this.contents[5] = "Jackson on the move";
        this.contents[6] = "Shes moving up and down again";
        this.contents[7] = "Is there anyway to say goodbye to goodbye?";
        this.contents[8] = "Hmmm... Time for food?";
        this.contents[9] = "I am hungry!!!";
        this.contents[10] = "What choices do we have in life?";
        this.contents[11] = "Its a wonderful day";
        this.contents[12] = "Movies? Anyone?";
        this.contents[13] = "Friday the 13th!!";
        this.contents[14] = "Maybe i should buy toto or 4D";
        this.contents[15] = "Yes!!! Strike!!!";
        this.contents[16] = "Loading... Loading...";
        this.contents[17] = "Dell? MSI? Acer? HP?";
        this.contents[18] = "Today is Tuesday";
        this.contents[19] = "Is this the last?";

        this.contents[20] = "Nope.. its the beginning!";
        this.contents[21] = "The fastest man is the slowest man in a team";
        this.contents[22] = "I had a great time on vday =)";
        this.contents[23] = "It was splendid. I enjoyed alot. Thanks";
        this.contents[24] = "Why doesnt it reconnect back?";
        this.contents[25] = "Lost too many messages?";
        this.contents[26] = "Argh... Debugging time";
        this.contents[27] = "Moving house. Moving to next Room. Move!!";
        this.contents[28] = "On the way sir!";
        this.contents[29] = "No Parking dude";
        this.contents[30] = "I love to cook but i dun like to wash";
        this.contents[31] = "Listening to Wang Lee Hom's music";
        this.contents[32] = "What have i missed?";
        this.contents[33] = "Now and Forever";
        this.contents[34] = "Win, Lose or Draw";
        this.contents[35] = "Wheel of Fortune";
        this.contents[36] = "Lenova Wins!";
        this.contents[37] = "Black? Red? Pink? Orange? Brown?";
        this.contents[38] = "SSD? HDD?";

        this.contents[39] = "Eclipse vs NetBeans";
        this.contents[40] = "C? C++? or C#?";
        this.contents[41] = "Have a break. Have a kit kat!";
        this.contents[42] = "What is the skin colour of Polar Bears?";
        this.contents[43] = "Ah MENG!!!";
        this.contents[44] = "Gosh! No! Pls! Noooooo!!!";
        this.contents[45] = "Shinryuken!!! You lose!!";
        this.contents[46] = "Win vs Linux";
        this.contents[47] = "Mac? i mean computers...";
        this.contents[48] = "McWings!! Yummy!!";
        this.contents[49] = "Last quote of the day";
    }

    private static String getHelp() {
        StringBuffer help = new StringBuffer();
        help.append("java App [-options]\n\n");
        help.append("where options include:\n");
        help.append("\t-s connects to network as server\n");
        help.append("\t-c [IP:statusPort] connects to server using stated IP and statusPort\n");
        help.append("\t-p [commPort:statusPort] states the port of Comm and Status\n");
        help.append("\t-u [UID] states the User Identification\n");
        return help.toString();
    }

    /**
     * Exits with status 0 even on bad input, so a caller sees no error code.
     */
    private static void displayError(String cause) {
        System.out.println(cause + "\n" + getHelp());
        System.exit(0);
    }

    public static void main(String[] args) {
        try {
            int argsLength = args.length;
            // With no arguments, main prints help and returns without creating an App.
            if (argsLength == 0) {
                System.out.println("Invalid No. of arguments\n" + getHelp());
                return;
            } else {
                boolean isServer = false;
                boolean isClient = false;
                boolean hasPort = false;
                boolean hasUserName = false;
                boolean hasCost = false;
                boolean hasUserCost = false;
                HashMap<String, Double> userCostMap = new HashMap<String, Double>();
                String host = "";
                int hostPort = 0, commPort = 0, statusPort = 0;
                double cost = 0.0;
                String userName = "";
                try {
                    // Options that take values consume the next argument through ++i. A missing
                    // value throws ArrayIndexOutOfBoundsException, and a bad number throws
                    // NumberFormatException; the outer catch turns both into displayError.
                    for (int i = 0; i < argsLength; i++) {
                        if (args[i].equals("-s")) {
                            isServer = true;
                        } else if (args[i].equals("-c")) {
                            // "-c serverhost:1111" sets host to "serverhost" and hostPort to 1111.
                            // A missing ":port" part makes nextToken throw.
                            StringTokenizer hostTokens = new StringTokenizer(
                                args[++i], ":");
                            host = hostTokens.nextToken();
                            hostPort = Integer.parseInt(hostTokens.nextToken());
                            isClient = true;
                        } else if (args[i].equals("-p")) {
                            // "-p 5000:5001" gives commPort 5000 and statusPort 5001, in that
                            // order.
                            StringTokenizer portTokens = new StringTokenizer(
                                args[++i], ":");
                            commPort = Integer.parseInt(portTokens.nextToken());
                            statusPort = Integer.parseInt(portTokens.nextToken());
                            hasPort = true;
                        } else if (args[i].equals("-u")) {
                            userName = args[++i];
                            hasUserName = true;
                        } else if (args[i].equals("-x")) {
                            cost = Double.parseDouble(args[++i]);
                            hasCost = true;
                        } else if (args[i].equals("-uc")) {
                            // -uc takes two values, source then cost, and advances i twice.
                            // Repeating the same source overwrites the earlier cost in the map.
                            String source = args[++i];
                            userCostMap.put(source, Double.parseDouble(args[++i]));
                            hasUserCost = true;
                        } else {
                            displayError("Invalid Command");
                        }
                    }
                } catch (Exception e) {
                    displayError("Invalid Command");
                }
                // Rejects both -s and -c together, and also neither of them, so exactly one role
                // is chosen.
                if (isServer == isClient) {
                    displayError("Invalid Command");
                }

                App app;
                if (hasUserName) {
                    app = new App(userName);
                } else {
                    app = new App();
                }

                if (hasPort) {
                    app.setPort(commPort, statusPort);
                }
                if (hasCost) {
                    app.setCost(cost);
                }
                if (hasUserCost) {
                    Iterator<String> sourceIter = userCostMap.keySet().iterator();
                    while (sourceIter.hasNext()) {
                        String source = sourceIter.next();
                        double userCost = userCostMap.get(source);
                        app.setCost(source, userCost);
                    }
                }
                // A server reaches this call with host "" and hostPort 0, because only -c sets
                // those values.
                app.connect(host, hostPort);

                /** Start Sending Messages */
                app.massRandomSend();
                // Returns at once for a server, since host is still "".
                app.testRandomReset();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
