package app.multicast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Group communication over TCP. A member joins through another member's status port and gets the
 * whole member list back. Messages are numbered per sender and travel along a minimum spanning
 * tree of the members' link costs; a receiver reports the numbers it skipped.
 *
 * The listening ports bind to the address in the system property multicast.bind (127.0.0.1 when
 * it is not set; 0.0.0.0 lets members on other machines in).
 */
public class MulticastComm {
    private Log log = LogFactory.getLog(MulticastComm.class);

    private final Member self = new Member();
    /** Sorted by id, so every member builds the same tree. */
    private final Map<String, Member> members = new TreeMap<String, Member>();
    private final Map<String, Integer> lastSeq = new HashMap<String, Integer>();
    private final List<MsgRcvListener> listeners = new CopyOnWriteArrayList<MsgRcvListener>();
    private List<Member> neighbours = new ArrayList<Member>();
    private int seq;
    private boolean listening;

    public MulticastComm() {
        this(UUID.randomUUID().toString());
    }

    public MulticastComm(String id) {
        this(id, 1112, 1111);
    }

    public MulticastComm(String id, int commPort, int statusPort) {
        self.id = id;
        self.commPort = commPort;
        self.statusPort = statusPort;
        members.put(id, self);
    }

    public void addMsgRcvListener(MsgRcvListener listener) {
        listeners.add(listener);
    }

    public void setCommPort(int commPort) {
        self.commPort = commPort;
    }

    public void setStatusPort(int statusPort) {
        self.statusPort = statusPort;
    }

    public synchronized void setCost(double cost) {
        self.cost = cost;
    }

    public synchronized void setUserCost(String source, double cost) {
        self.userCost.put(source, cost);
    }

    /**
     * Opens the listening ports on the first call. An empty host makes this member a group of one;
     * otherwise the member at host:statusPort adds this one and sends back the member list.
     */
    public synchronized void connect(String host, int statusPort) throws IOException {
        if (!listening) {
            InetAddress bind = InetAddress.getByName(System.getProperty("multicast.bind", "127.0.0.1"));
            listen(new ServerSocket(self.statusPort, 50, bind), true);
            listen(new ServerSocket(self.commPort, 50, bind), false);
            listening = true;
        }
        if (!host.isEmpty()) {
            try (Socket s = new Socket(host, statusPort)) {
                DataOutputStream out = output(s);
                out.writeUTF("JOIN");
                write(out, self);
                out.flush();
                DataInputStream in = input(s);
                List<Member> list = new ArrayList<Member>();
                for (int n = in.readInt(); n > 0; n--) {
                    list.add(read(in));
                }
                members.clear();
                for (Member m : list) {
                    // The member that was asked knows no address of its own.
                    if (m.host.isEmpty()) {
                        m.host = host;
                    }
                    members.put(m.id, m);
                }
                members.put(self.id, self);
            }
        }
        changed();
    }

    /**
     * Tells every other member that this one leaves; it is then a group of one.
     */
    public void leave() {
        List<Member> others;
        synchronized (this) {
            others = new ArrayList<Member>(members.values());
            members.clear();
            members.put(self.id, self);
            changed();
        }
        tell(others, "LEAVE", self);
    }

    public synchronized void synchronizedSend(String contents) {
        Msg msg = new Msg(self.id, ++seq, contents);
        lastSeq.put(self.id, seq);
        deliver(msg);
        forward(msg, self.id);
    }

    private synchronized void receive(Msg msg, String from) {
        Integer last = lastSeq.get(msg.getSource());
        if (last != null && msg.seq <= last) {
            return;
        }
        if (last != null && msg.seq > last + 1) {
            Set<Integer> lost = new TreeSet<Integer>();
            for (int i = last + 1; i < msg.seq; i++) {
                lost.add(i);
            }
            Map<String, Set<Integer>> lostMsg = new HashMap<String, Set<Integer>>();
            lostMsg.put(msg.getSource(), lost);
            for (MsgRcvListener listener : listeners) {
                listener.msgLost(lostMsg);
            }
        }
        lastSeq.put(msg.getSource(), msg.seq);
        deliver(msg);
        forward(msg, from);
    }

    private void deliver(Msg msg) {
        for (MsgRcvListener listener : listeners) {
            listener.msgReceived(msg);
        }
    }

    /**
     * Sends msg to each tree neighbour but the one it came from. A neighbour that can't be reached
     * is dropped as if it had left; the message is not sent again.
     */
    private void forward(Msg msg, String from) {
        for (Member n : neighbours) {
            if (n.id.equals(from)) {
                continue;
            }
            try (Socket s = new Socket(n.host, n.commPort)) {
                DataOutputStream out = output(s);
                out.writeUTF(msg.getSource());
                out.writeInt(msg.seq);
                out.writeUTF(self.id);
                byte[] contents = msg.getContents().getBytes(StandardCharsets.UTF_8);
                out.writeInt(contents.length);
                out.write(contents);
                out.flush();
            } catch (IOException e) {
                log.warn(n.id + " can't be reached and is dropped: " + e);
                members.remove(n.id);
                changed();
                tell(new ArrayList<Member>(members.values()), "LEAVE", n);
            }
        }
    }

    private void listen(final ServerSocket server, final boolean status) {
        Thread t = new Thread() {

            @Override
            public void run() {
                while (true) {
                    try (Socket s = server.accept()) {
                        DataInputStream in = input(s);
                        if (status) {
                            status(s, in);
                        } else {
                            String source = in.readUTF();
                            int seq = in.readInt();
                            String from = in.readUTF();
                            byte[] contents = new byte[in.readInt()];
                            in.readFully(contents);
                            receive(new Msg(source, seq, new String(contents, StandardCharsets.UTF_8)), from);
                        }
                    } catch (IOException e) {
                        log.warn("Bad message on port " + server.getLocalPort() + ": " + e);
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * JOIN adds the sender, answers with the member list and tells the others (ADD); ADD adds a
     * member and LEAVE removes one. A member that joins again is heard as new: its last number is
     * forgotten.
     */
    private void status(Socket s, DataInputStream in) throws IOException {
        String type = in.readUTF();
        if (type.equals("LEAVE")) {
            synchronized (this) {
                members.remove(in.readUTF());
                changed();
            }
            return;
        }
        Member m = read(in);
        boolean join = type.equals("JOIN");
        if (join) {
            m.host = s.getInetAddress().getHostAddress();
        }
        List<Member> others;
        synchronized (this) {
            members.put(m.id, m);
            lastSeq.remove(m.id);
            if (join) {
                DataOutputStream out = output(s);
                out.writeInt(members.size());
                for (Member x : members.values()) {
                    write(out, x);
                }
                out.flush();
            }
            changed();
            others = new ArrayList<Member>(members.values());
        }
        if (join) {
            tell(others, "ADD", m);
        }
    }

    private void tell(List<Member> to, String type, Member subject) {
        for (Member x : to) {
            if (x == self || x.id.equals(subject.id)) {
                continue;
            }
            try (Socket s = new Socket(x.host, x.statusPort)) {
                DataOutputStream out = output(s);
                out.writeUTF(type);
                if (type.equals("ADD")) {
                    write(out, subject);
                } else {
                    out.writeUTF(subject.id);
                }
                out.flush();
            } catch (IOException e) {
                log.warn("Could not tell " + x.id + " " + type + " " + subject.id + ": " + e);
            }
        }
    }

    /**
     * Builds the minimum spanning tree (Prim's, from the lowest id; ties go to the lower ids) and
     * keeps this member's neighbours in it.
     */
    private void changed() {
        List<Member> all = new ArrayList<Member>(members.values());
        Set<Member> inTree = new HashSet<Member>();
        inTree.add(all.get(0));
        List<Member> treeNeighbours = new ArrayList<Member>();
        while (inTree.size() < all.size()) {
            Member bestU = null;
            Member bestV = null;
            for (Member u : all) {
                for (Member v : all) {
                    if (inTree.contains(u) && !inTree.contains(v)
                        && (bestU == null || cost(u, v) < cost(bestU, bestV))) {
                        bestU = u;
                        bestV = v;
                    }
                }
            }
            inTree.add(bestV);
            if (bestU == self || bestV == self) {
                treeNeighbours.add(bestU == self ? bestV : bestU);
            }
        }
        neighbours = treeNeighbours;
        log.info("Members " + members.keySet() + "; tree neighbours of " + self.id + ": " + treeNeighbours);
    }

    private static double cost(Member a, Member b) {
        return a.costFor(b.id) + b.costFor(a.id);
    }

    private static DataInputStream input(Socket s) throws IOException {
        return new DataInputStream(new BufferedInputStream(s.getInputStream()));
    }

    private static DataOutputStream output(Socket s) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
    }

    private static void write(DataOutputStream out, Member m) throws IOException {
        out.writeUTF(m.id);
        out.writeUTF(m.host);
        out.writeInt(m.commPort);
        out.writeInt(m.statusPort);
        out.writeDouble(m.cost);
        out.writeInt(m.userCost.size());
        for (Map.Entry<String, Double> e : m.userCost.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeDouble(e.getValue());
        }
    }

    private static Member read(DataInputStream in) throws IOException {
        Member m = new Member();
        m.id = in.readUTF();
        m.host = in.readUTF();
        m.commPort = in.readInt();
        m.statusPort = in.readInt();
        m.cost = in.readDouble();
        for (int n = in.readInt(); n > 0; n--) {
            m.userCost.put(in.readUTF(), in.readDouble());
        }
        return m;
    }

    /**
     * A member's id, address, ports and costs. host is "" for the member itself.
     */
    private static class Member {
        String id;
        String host = "";
        int commPort;
        int statusPort;
        double cost = 1.0;
        Map<String, Double> userCost = new HashMap<String, Double>();

        /** The user cost set for that id, else this member's own cost. */
        double costFor(String other) {
            Double userCostFor = userCost.get(other);
            return userCostFor == null ? cost : userCostFor;
        }

        /** The id, as the log shows a member. */
        @Override
        public String toString() {
            return id;
        }
    }
}
