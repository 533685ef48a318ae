package com.torbemex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import unnamed.DiagRecorder;
import unnamed.VehicleDataLogger;

/**
 * The privileged helper: started by TripUtils.launchHelper over ADB as
 * {@code app_process /system/bin com.torbemex.Helper <port> <token>}, so it runs as the shell user
 * and can read the car's logcat. It follows the device events (VehicleDataLogger), records
 * diagnostics (DiagRecorder) and answers the app on a loopback TCP port. Each connection first
 * sends the token; a wrong token closes it. Then each command line gets one reply line. Uses
 * java.* only.
 */
public final class Helper {
    public static final int PROTOCOL = 20;
    public static volatile String token;
    public static ServerSocket server;

    /**
     * A path or value the car fixes, overridable for a run off the car: system property
     * "bz3.KEY", else environment variable "BZ3_KEY", else the car's default.
     */
    public static String setting(String key, String carDefault) {
        String value = System.getProperty("bz3." + key);
        if (value == null) value = System.getenv("BZ3_" + key.toUpperCase(Locale.US));
        return value == null || value.isEmpty() ? carDefault : value;
    }

    /** The helper's scratch folder, /data/local/tmp on the car. */
    public static String tmpDir() {
        return setting("tmpdir", "/data/local/tmp");
    }

    /** A timestamped line on stdout, which the launch line sends to bz3trip-helper.out. */
    public static synchronized void log(String line) {
        System.out.println(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line);
        System.out.flush();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        token = args[1];
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        log("helper " + PROTOCOL + " listening on " + port);
        VehicleDataLogger.startLogging();
        DiagRecorder.start();
        while (true) {
            final Socket client = server.accept();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(client);
                }
            }, "helper-client");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Checks the token, then answers command lines until the client closes. */
    public static void serve(Socket client) {
        try {
            client.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true);
            String first = in.readLine();
            if (first == null || !first.trim().equals(token)) {
                log("refused a client with a wrong token");
                return;
            }
            // An idle session is dropped after 10 minutes.
            client.setSoTimeout(600000);
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.trim();
                if (command.equals("exit")) {
                    out.println("bye");
                    exit();
                }
                out.println(answer(command));
            }
        } catch (Throwable error) {
            // A dropped client ends only its own thread.
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The reply to one command line. */
    public static String answer(String command) {
        try {
            if (command.equals("ping")) return "ok " + PROTOCOL;
            if (command.equals("e1")) return VehicleDataLogger.getStatusLine();
            if (command.equals("vin")) return "vin " + DiagRecorder.getProperty("sys.vin");
            if (command.equals("dg on")) return DiagRecorder.setEnabled(true);
            if (command.equals("dg off")) return DiagRecorder.setEnabled(false);
            if (command.equals("dg status")) return DiagRecorder.status();
            if (command.equals("dg export")) return DiagRecorder.exportBundle();
            if (command.equals("dg clear")) return DiagRecorder.resetState();
            if (command.startsWith("dg note ")) {
                return DiagRecorder.addNote(new String(Base64.getDecoder().decode(command.substring(8).trim()), StandardCharsets.UTF_8));
            }
            if (command.startsWith("dg gps ")) return DiagRecorder.addGpsFix(command.substring(7));
            return "err unknown command";
        } catch (Throwable error) {
            return (command.startsWith("dg") ? "d1 err " : "err ") + error.getClass().getSimpleName();
        }
    }

    /** Stops the logcat readers and ends the process. */
    public static void exit() {
        log("exit requested");
        for (Process process : VehicleDataLogger.processes) {
            if (process != null) process.destroy();
        }
        Process diag = DiagRecorder.logcatProcess;
        if (diag != null) diag.destroy();
        DiagRecorder.closeWriter();
        System.exit(0);
    }
}
