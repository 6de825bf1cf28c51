package app.multicast;

/**
 * A message sent to the group: the id of its sender, its number from that sender and its contents.
 */
public class Msg {
    private final String source;
    final int seq;
    private final String contents;

    Msg(String source, int seq, String contents) {
        this.source = source;
        this.seq = seq;
        this.contents = contents;
    }

    public String getSource() {
        return source;
    }

    public String getContents() {
        return contents;
    }
}
