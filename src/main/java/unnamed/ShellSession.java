package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The persistent connection to the helper. After open, a reader thread asks for the "e1" status
 * line every second and keeps the latest one, parsed, for HelperCarSource. Other commands (such
 * as "exit") are written on writer while holding this object's lock.
 */
public final class ShellSession {
    /** How long a snapshot counts as current. */
    public static final long FRESH_MS = 15000;
    public static final long POLL_MS = 1000;

    public final String token;
    public PrintWriter writer;
    public volatile Socket socket;
    public volatile double[] snapshot;
    public volatile long snapshotTime;
    public volatile boolean connected;

    public ShellSession(String token) {
        this.token = token;
    }

    /** Connects and checks the token with a ping. Null when connected, else the reason. */
    public String open() {
        close();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), HelperClient.port), 2000);
            s.setSoTimeout(5000);
            PrintWriter w = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            w.println(token);
            w.println("ping");
            String reply = reader.readLine();
            if (reply == null || !reply.startsWith("ok")) {
                s.close();
                return reply == null ? "helper did not answer" : "helper answered " + reply;
            }
            synchronized (this) {
                socket = s;
                writer = w;
                connected = true;
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    poll(s, reader);
                }
            }, "helper-session");
            thread.setDaemon(true);
            thread.start();
            return null;
        } catch (IOException error) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            return "helper: " + error.getMessage();
        }
    }

    /** Asks for a status line each second and keeps it until the connection ends. */
    void poll(Socket s, BufferedReader reader) {
        try {
            while (socket == s) {
                synchronized (this) {
                    if (writer == null) break;
                    writer.println("e1");
                }
                String line = reader.readLine();
                if (line == null) break;
                double[] values = parseStatus(line);
                if (values != null) {
                    snapshot = values;
                    snapshotTime = System.currentTimeMillis();
                }
                Thread.sleep(POLL_MS);
            }
        } catch (Throwable ended) {
            // A read timeout or a closed socket ends the session; HelperMonitor reopens it.
        }
        synchronized (this) {
            if (socket == s) connected = false;
        }
    }

    /**
     * Parses an "e1" line: up to 28 numbers, "nan" for a missing value. Returns null for any
     * other line or a line with fewer than 23 fields.
     */
    public static double[] parseStatus(String line) {
        if (line == null || !line.startsWith("e1 ")) return null;
        String[] fields = line.substring(3).trim().split(" +");
        if (fields.length < 23) return null;
        double[] values = new double[fields.length];
        for (int i = 0; i < fields.length; i++) {
            try {
                values[i] = "nan".equals(fields[i]) ? Double.NaN : Double.parseDouble(fields[i]);
            } catch (NumberFormatException bad) {
                values[i] = Double.NaN;
            }
        }
        return values;
    }

    /** The latest status while the connection is up and the status is under 15 s old, else null. */
    public double[] getSnapshot() {
        double[] s = snapshot;
        if (!connected || s == null || System.currentTimeMillis() - snapshotTime > FRESH_MS) return null;
        return s;
    }

    /** The last status received, however old; null if none came. */
    public double[] lastSnapshot() {
        return snapshot;
    }

    public synchronized void close() {
        connected = false;
        writer = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
