package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * One-shot requests to the helper: a connection to its loopback port, the token line, one
 * command line and its one reply line.
 */
public final class HelperClient {
    /** The helper's port; the launch line passes it to the helper. Tests may change it. */
    public static volatile int port = 38427;

    public final String token;
    public Socket socket;

    public HelperClient(String token) {
        this.token = token;
    }

    /** Null when the helper answered the token ping, else a short reason for the status line. */
    public String ping() {
        try {
            String reply = send("ping", 2000);
            if (reply == null) return "helper did not answer";
            return reply.startsWith("ok") ? null : "helper answered " + reply;
        } catch (ConnectException error) {
            return "helper not running";
        } catch (SocketTimeoutException error) {
            return "helper did not answer";
        } catch (IOException error) {
            return "helper: " + error.getMessage();
        }
    }

    /** Sends the token and one command; returns the reply line, or null if the link closed. */
    public String send(String command, int timeoutMs) throws IOException {
        close();
        socket = new Socket();
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), Math.min(timeoutMs, 2000));
        socket.setSoTimeout(timeoutMs);
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        writer.println(token);
        writer.println(command);
        return reader.readLine();
    }

    public void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Runs one helper command with this app's token; the reply, or null when none came in time. */
    public static String request(Context context, String command, int timeoutMs) {
        HelperClient client = new HelperClient(TripUtils.helperToken(context));
        try {
            return client.send(command, timeoutMs);
        } catch (Throwable error) {
            DiagLog.log("helper: " + command.split(" ")[0] + " failed: " + error);
            return null;
        } finally {
            client.close();
        }
    }
}
