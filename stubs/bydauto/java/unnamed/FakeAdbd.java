// Stand-in for the head unit's own adbd and the car programs it runs (a host). Test class path only,
// never in the app; the class comment below says what it answers.
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test stand-in for the head unit's own adbd (a host), on a loopback port of its own choosing.
 * It speaks enough ADB v1 for AdbShell: CNXN, key auth (a token to sign; an unknown key is
 * offered as RSAPUBLICKEY and then allowed, dropped or left hanging, as the test sets), and
 * OPEN "shell:" streams, each run as {@code sh -c} with stand-ins for the car's programs first on
 * PATH (written to dir/bin): app_process (java with the app's classes), logcat (BYD device event
 * lines of a short drive at 60 km/h, 400 V, 25 A, SoC 50 %), getprop (sys.vin = VIN), content,
 * nice, pidof and pkill.
 */
final class FakeAdbd implements Closeable {
    static final String VIN = "LGXCE4CB5N0123456";
    static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    /** What the car's "Allow USB debugging?" dialog does with an unknown key. */
    enum Approval { ALLOW, DROP, HANG }

    final File dir;
    final File bin;
    final ServerSocket server;
    volatile Approval approval = Approval.ALLOW;
    final List<BigInteger[]> allowed = new CopyOnWriteArrayList<>();
    final List<String> keysOffered = new CopyOnWriteArrayList<>();
    final List<String> commands = new CopyOnWriteArrayList<>();
    final Map<String, String> env = new ConcurrentHashMap<>();

    FakeAdbd(File dir) throws IOException {
        this.dir = dir;
        bin = new File(dir, "bin");
        bin.mkdirs();
        String classes = ClassLoader.getSystemResource("com/torbemex/Helper.class").getPath().replace("com/torbemex/Helper.class", "");
        env.put("JAVA", System.getProperty("java.home") + "/bin/java");
        env.put("APP_CP", classes);
        env.put("FAKE_VIN", VIN);
        env.put("BZ3_TMPDIR", dir.getPath());
        env.put("BZ3_SDCARD", new File(dir, "sdcard").getPath());
        script("app_process", "while [ \"${1#-}\" != \"$1\" ] || [ \"${1#/}\" != \"$1\" ]; do shift; done\nexec \"$JAVA\" -cp \"$APP_CP\" \"$@\"");
        script("nice", "[ \"$1\" = -n ] && shift 2\nexec \"$@\"");
        script("pidof", "exit 1");
        script("pkill", "exit 0");
        script("content", "exit 0");
        script("getprop", "case \"$1\" in sys.vin) echo \"$FAKE_VIN\";; '') echo \"[sys.vin]: [$FAKE_VIN]\";; *) echo;; esac");
        String event = "echo \"$t D/BYDAuto%s( 1234): postEvent device_type: 1, event_type = %s, value = %s\"\n";
        script("logcat", "i=0\nwhile [ $i -lt 60 ]; do\nt=$(date +'%m-%d %H:%M:%S.%3N')\n"
                + "case \"$*\" in *BigData*) echo \"$t D/BYDAutoBigDataDevice( 1234): postEvent device_type: 9, event_type = 1, value = [0, 0, 4, 76, 0, 0, 0, 0, 0, 0, 244, 1, 0]\";;\n*)\n"
                + String.format(event, "GearboxDevice", "fb00020", "4") + String.format(event, "StatisticDevice", "2ff00030", "400")
                + String.format(event, "StatisticDevice", "2d300018", "25") + String.format(event, "StatisticDevice", "15100008", "60")
                + String.format(event, "StatisticDevice", "49502010", "123456") + ";;\nesac\nsleep 1; i=$((i+1))\ndone");
        server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> handle(s), "fake-adbd-conn");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
            }
        }, "fake-adbd");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void script(String name, String body) throws IOException {
        File f = new File(bin, name);
        Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
        f.setExecutable(true);
    }

    private void handle(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] token = new byte[20];
            new java.security.SecureRandom().nextBytes(token);
            int[] h = new int[6];
            while (true) {
                byte[] data = read(in, h);
                if (h[0] == AdbShell.A_CNXN) {
                    send(out, AdbShell.A_AUTH, AdbShell.AUTH_TOKEN, 0, token);
                } else if (h[0] == AdbShell.A_AUTH && h[1] == AdbShell.AUTH_SIGNATURE) {
                    boolean known = allowed.stream().anyMatch(k -> signs(k, data, token));
                    // The banner is a bare "device::" with no properties or features, unlike real
                    // adbd, which lists the device's product properties and supported features
                    // after the second colon.
                    if (known) send(out, AdbShell.A_CNXN, AdbShell.VERSION, AdbShell.MAX_DATA, "device::\0".getBytes());
                    else send(out, AdbShell.A_AUTH, AdbShell.AUTH_TOKEN, 0, token);
                } else if (h[0] == AdbShell.A_AUTH && h[1] == AdbShell.AUTH_RSAPUBLICKEY) {
                    keysOffered.add(new String(data, StandardCharsets.UTF_8));
                    if (approval == Approval.DROP) return;
                    if (approval == Approval.ALLOW) {
                        allowed.add(parseKey(data));
                        send(out, AdbShell.A_CNXN, AdbShell.VERSION, AdbShell.MAX_DATA, "device::\0".getBytes());
                    }
                } else if (h[0] == AdbShell.A_OPEN) {
                    // Any OPEN is run as a shell command, because the first six characters are cut
                    // off whatever they are, unlike real adbd, which opens other services such as
                    // sync: differently.
                    String line = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    int local = h[1];
                    // Every stream gets the fixed local id 7, unlike real adbd, which gives each
                    // open stream an id of its own.
                    send(out, AdbShell.A_OKAY, 7, local, null);
                    byte[] output = shell(line.substring("shell:".length()));
                    for (int at = 0; at < output.length; at += 4096) {
                        send(out, AdbShell.A_WRTE, 7, local, Arrays.copyOfRange(output, at, Math.min(output.length, at + 4096)));
                        // Whatever message comes back is accepted as the acknowledgement without
                        // checking that it is an OKAY.
                        read(in, h);
                    }
                    send(out, AdbShell.A_CLSE, 7, local, null);
                    read(in, h);
                    // The connection ends after one shell stream, unlike real adbd, which keeps
                    // serving further OPENs on the same connection.
                    return;
                }
            }
        } catch (Exception ended) {
        }
    }

    private byte[] shell(String command) throws Exception {
        commands.add(command);
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true);
        pb.environment().putAll(env);
        pb.environment().put("PATH", bin.getPath() + ":" + System.getenv("PATH"));
        Process p = pb.start();
        byte[] output = p.getInputStream().readAllBytes();
        p.waitFor();
        return output;
    }

    /** adb's key format: word count, n0inv, modulus and R^2 mod n as little-endian words, exponent. */
    static BigInteger[] parseKey(byte[] payload) {
        String text = new String(payload, StandardCharsets.UTF_8);
        byte[] raw = Base64.getDecoder().decode(text.substring(0, text.indexOf(' ')));
        int words = le(raw, 0);
        BigInteger n = new BigInteger(1, reversed(raw, 8, words * 4));
        BigInteger rr = new BigInteger(1, reversed(raw, 8 + words * 4, words * 4));
        if (!rr.equals(BigInteger.ONE.shiftLeft(words * 64).mod(n))) throw new IllegalArgumentException("bad R^2");
        return new BigInteger[] {n, BigInteger.valueOf(le(raw, 8 + words * 8))};
    }

    /** A PKCS#1 v1.5 signature of the token as a SHA-1 digest (adb's scheme). */
    static boolean signs(BigInteger[] key, byte[] signature, byte[] token) {
        byte[] m = new BigInteger(1, signature).modPow(key[1], key[0]).toByteArray();
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        tail.write(SHA1_DIGEST_INFO, 0, SHA1_DIGEST_INFO.length);
        tail.write(token, 0, token.length);
        byte[] t = tail.toByteArray();
        // Only the 0x01 block type and the trailing digest info and token are compared, not the
        // 0xFF padding between them, so this accepts more than a full PKCS#1 v1.5 check.
        return m.length > t.length && m[0] == 1 && Arrays.equals(Arrays.copyOfRange(m, m.length - t.length, m.length), t);
    }

    private static int le(byte[] b, int at) {
        return (b[at] & 255) | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | (b[at + 3] & 255) << 24;
    }

    private static byte[] reversed(byte[] b, int at, int length) {
        byte[] r = new byte[length];
        for (int i = 0; i < length; i++) r[i] = b[at + length - 1 - i];
        return r;
    }

    private static byte[] read(DataInputStream in, int[] h) throws IOException {
        byte[] head = new byte[24];
        in.readFully(head);
        for (int i = 0; i < 6; i++) h[i] = le(head, 4 * i);
        byte[] data = new byte[h[3]];
        in.readFully(data);
        int sum = 0;
        for (byte b : data) sum += b & 255;
        if (h[5] != ~h[0] || h[4] != sum) throw new IOException("bad message");
        return data;
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        byte[] payload = data == null ? new byte[0] : data;
        int sum = 0;
        for (byte b : payload) sum += b & 255;
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        for (int w : new int[] {command, arg0, arg1, payload.length, sum, ~command}) {
            m.write(w);
            m.write(w >> 8);
            m.write(w >> 16);
            m.write(w >> 24);
        }
        m.write(payload, 0, payload.length);
        out.write(m.toByteArray());
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
