package app.multicast;

import java.util.Map;
import java.util.Set;

/**
 * Told of each message a MulticastComm delivers, and of the numbers it found missing.
 */
public interface MsgRcvListener {
    void msgReceived(Msg msg);

    /**
     * Maps each sender's id to the numbers of its messages that were skipped.
     */
    void msgLost(Map<String, Set<Integer>> lostMsg);
}
