/*
 * EchoClient opens a TCP socket to the host in the server.ip system property (with a default) on
 * port 1111. It reads framed messages forever, each a 4-byte length followed by that many body
 * bytes. Each body is compared with the text of ./trial_2.txt. On the first mismatch it prints a
 * notice, logs the body to A_no_match.txt and exits. EOF inside a frame ends the program with a
 * RuntimeException.
 */
import app.util.FileOutput;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class EchoClient {
    /**
     * Re-terminates every line with the platform separator, so the result ends with a separator
     * whenever the file has content. A read error is printed and whatever was read so far is
     * returned, possibly "".
     */
    private static String getTextContents(String filename) {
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

    public static void main(String[] args) {
        String match = getTextContents("./trial_2.txt");
        try {
            Socket client = new Socket(System.getProperty("server.ip", "203.0.113.10"), 1111);
            BufferedInputStream in = new BufferedInputStream(client.getInputStream());

            // Caps the size of each body chunk read below.
            int bufferLimit = client.getReceiveBufferSize();
            while (true) {
                // each message is prefixed by a 4-byte length header
                ByteBuffer byteFileSize = ByteBuffer.allocate(4);
                for (int i = 0; i < 4; i++) {
                    int byteRead = in.read();
                    if (byteRead == -1) {
                        throw new RuntimeException("header malformed: EOF while reading first 4 bytes");
                    }
                    byteFileSize.put((byte) byteRead);
                }
                byteFileSize.rewind();
                // ByteBuffer defaults to big-endian order, so header bytes 00 00 01 00 give 256.
                int expectedMsgSize = byteFileSize.getInt();
                if (expectedMsgSize < 0) {
                    throw new RuntimeException("header malformed: negative message size " + expectedMsgSize);
                }
                ByteArrayOutputStream msg = new ByteArrayOutputStream();
                int remaining = expectedMsgSize;
                while (remaining > 0) {
                    // read may return fewer bytes than asked for, so remaining tracks progress.
                    // With a 256-byte body and a limit of 100, requests are at most 100, 100 and
                    // 56 bytes.
                    int allocateSize = remaining > bufferLimit ? bufferLimit : remaining;
                    byte[] byteBuffer = new byte[allocateSize];
                    int bytesRead = in.read(byteBuffer);
                    if (bytesRead == -1) {
                        throw new RuntimeException("body malformed: EOF while reading data; expecting " 
                                                    + remaining + " bytes more");
                    }
                    msg.write(byteBuffer, 0, bytesRead);
                    remaining -= bytesRead;
                }
                // Decoded with the platform default charset, the same one FileReader used for
                // match. A zero-length frame yields "" and is still compared.
                String dataRcved = new String(msg.toByteArray());
                if (!dataRcved.equals(match)) {
                    System.out.println("does not match");
                    FileOutput.getInstance().logToFile("A_no_match.txt", dataRcved + "\n");
                    System.exit(0);
                } 

            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
