// Stand-in for the server that EchoClient reads from, which is not part of this project.
// Start it with: java stubs/EchoServer.java FILE COUNT
// It listens on 127.0.0.1:1111 and sends each client that connects the bytes of FILE as COUNT
// messages, each prefixed by its 4-byte big-endian length, then closes that connection.
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class EchoServer {
    public static void main(String[] args) throws IOException {
        byte[] data = Files.readAllBytes(Paths.get(args[0]));
        int count = Integer.parseInt(args[1]);
        try (ServerSocket server = new ServerSocket(1111, 50, InetAddress.getByName("127.0.0.1"))) {
            while (true) {
                try (Socket client = server.accept()) {
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
                    for (int i = 0; i < count; i++) {
                        out.writeInt(data.length);
                        out.write(data);
                    }
                    out.flush();
                } catch (IOException e) {
                    // EchoClient closes early when a message does not match.
                    System.out.println("client gone: " + e.getMessage());
                }
            }
        }
    }
}
