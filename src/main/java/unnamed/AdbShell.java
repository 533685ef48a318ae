package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Runs one shell command on this head unit's own adbd over the network ADB protocol (version 1):
 * CNXN, then key authentication (token signature, else the public key, which makes the car show
 * "Allow USB debugging?"), then an OPEN "shell:" stream read until it closes. The RSA key pair is
 * kept in files/adbkey.pk8 (PKCS#8) and files/adbkey.x509 (X.509 public key) and is made on the
 * first run. Blocking: call it off the UI thread.
 */
public class AdbShell {
    /** adbd is on this unit itself. */
    public static final String DEFAULT_HOST = "127.0.0.1";
    /** The port "adb tcpip" uses; the pref "adb_port" in "triprecng" overrides it. */
    public static final int DEFAULT_PORT = 5555;
    public static final int A_CNXN = 0x4e584e43, A_AUTH = 0x48545541, A_OPEN = 0x4e45504f,
            A_OKAY = 0x59414b4f, A_CLSE = 0x45534c43, A_WRTE = 0x45545257;
    public static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;
    public static final int VERSION = 0x01000000, MAX_DATA = 4096;

    public final File keyDir;
    public String host;
    public int port;

    public AdbShell(Context context) {
        this.keyDir = context.getFilesDir();
        this.host = DEFAULT_HOST;
        this.port = context.getSharedPreferences("triprecng", 0).getInt("adb_port", DEFAULT_PORT);
    }

    /**
     * Runs the command within timeoutMs and maps the outcome to a HelperStateCodes status. The
     * output has carriage returns removed.
     */
    public ShellResult run(long timeoutMs, String command) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        DateFormatter keys;
        try {
            keys = loadOrCreateKeys(keyDir);
        } catch (Throwable error) {
            return new ShellResult(HelperStateCodes.ERROR, "adb key: " + error, "");
        }
        Socket socket = new Socket();
        boolean keyOffered = false;
        boolean connected = false;
        try {
            try {
                socket.connect(new InetSocketAddress(host, port), (int) Math.min(timeoutMs, 5000));
            } catch (IOException error) {
                return new ShellResult(HelperStateCodes.NOT_READY, "adb connect: " + error.getMessage(), "");
            }
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            send(out, A_CNXN, VERSION, MAX_DATA, "host::\0".getBytes(StandardCharsets.UTF_8));
            boolean signed = false;
            int[] header = new int[6];
            // Authentication: the first token is signed; a second token means the car does not
            // know the key yet, so the public key is offered and the car asks its user.
            while (!connected) {
                byte[] data = read(in, socket, deadline, header);
                if (header[0] == A_CNXN) {
                    connected = true;
                } else if (header[0] == A_AUTH && header[1] == AUTH_TOKEN) {
                    if (!signed) {
                        signed = true;
                        send(out, A_AUTH, AUTH_SIGNATURE, 0, sign((PrivateKey) keys.javaFormat, data));
                    } else if (!keyOffered) {
                        keyOffered = true;
                        send(out, A_AUTH, AUTH_RSAPUBLICKEY, 0, publicKeyPayload((RSAPublicKey) keys.icuFormat));
                    }
                }
            }
            send(out, A_OPEN, 1, 0, ("shell:" + command + "\0").getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int remote = 0;
            while (true) {
                byte[] data = read(in, socket, deadline, header);
                if (header[0] == A_OKAY) {
                    remote = header[1];
                } else if (header[0] == A_WRTE) {
                    remote = header[1];
                    output.write(data);
                    send(out, A_OKAY, 1, remote, null);
                } else if (header[0] == A_CLSE) {
                    // A close before any OKAY means the car refused to open the shell.
                    if (remote == 0) {
                        return new ShellResult(HelperStateCodes.ERROR, "adb shell refused", "");
                    }
                    send(out, A_CLSE, 1, remote, null);
                    break;
                }
            }
            String text = new String(output.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
            return new ShellResult(HelperStateCodes.OK, "ok", text);
        } catch (SocketTimeoutException error) {
            if (connected) {
                return new ShellResult(HelperStateCodes.ERROR, "adb shell timed out", "");
            }
            return keyOffered
                    ? new ShellResult(HelperStateCodes.NOT_ACCEPTED, "the car did not accept the key in time", "")
                    : new ShellResult(HelperStateCodes.NOT_READY, "adbd did not answer", "");
        } catch (IOException error) {
            // A connection closed by the car while it was asking for the key leaves the request
            // open; the next attempt is accepted once the user taps Allow.
            if (!connected) {
                return keyOffered
                        ? new ShellResult(HelperStateCodes.APPROVAL_PENDING, "approval pending", "")
                        : new ShellResult(HelperStateCodes.NOT_READY, "adb: " + error, "");
            }
            return new ShellResult(HelperStateCodes.ERROR, "adb: " + error, "");
        } catch (Throwable error) {
            return new ShellResult(HelperStateCodes.ERROR, "adb: " + error, "");
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Loads the pair from adbkey.pk8 and adbkey.x509 in dir, or makes and stores a new one. */
    public static synchronized DateFormatter loadOrCreateKeys(File dir) throws Exception {
        File privateFile = new File(dir, "adbkey.pk8");
        File publicFile = new File(dir, "adbkey.x509");
        KeyFactory factory = KeyFactory.getInstance("RSA");
        if (privateFile.isFile() && publicFile.isFile()) {
            PrivateKey key = factory.generatePrivate(new PKCS8EncodedKeySpec(DateFormatter.readFile(privateFile)));
            RSAPublicKey publicKey = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(DateFormatter.readFile(publicFile)));
            return new DateFormatter(key, publicKey);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        dir.mkdirs();
        write(privateFile, pair.getPrivate().getEncoded());
        write(publicFile, pair.getPublic().getEncoded());
        return new DateFormatter(pair.getPrivate(), (RSAPublicKey) pair.getPublic());
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** The token is taken as a SHA-1 digest and signed as PKCS#1 v1.5 with its DigestInfo. */
    public static byte[] sign(PrivateKey key, byte[] token) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.update(DateFormatter.DIGEST_INFO_PREFIX);
        return cipher.doFinal(token);
    }

    /**
     * adb's public key format, Base64 and a name: word count, -1/n[0] mod 2^32, the modulus,
     * R^2 mod n (R = 2^bits), then the exponent, all little-endian 32-bit words.
     */
    public static byte[] publicKeyPayload(RSAPublicKey key) {
        BigInteger n = key.getModulus();
        int words = (n.bitLength() + 31) / 32;
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        BigInteger rr = BigInteger.ONE.shiftLeft(words * 32).modPow(BigInteger.valueOf(2), n);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DateFormatter.writeIntLE(out, words);
        DateFormatter.writeIntLE(out, n.mod(r32).modInverse(r32).negate().mod(r32).intValue());
        for (int i = 0; i < words; i++) {
            DateFormatter.writeIntLE(out, n.shiftRight(32 * i).mod(r32).intValue());
        }
        for (int i = 0; i < words; i++) {
            DateFormatter.writeIntLE(out, rr.shiftRight(32 * i).mod(r32).intValue());
        }
        DateFormatter.writeIntLE(out, key.getPublicExponent().intValue());
        String text = Base64.getEncoder().encodeToString(out.toByteArray()) + " bz3trip@car\0";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** One message: six little-endian words (command, arg0, arg1, length, byte sum, ~command). */
    public static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int length = data == null ? 0 : data.length;
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 255;
        }
        DateFormatter.writeIntLE(message, command);
        DateFormatter.writeIntLE(message, arg0);
        DateFormatter.writeIntLE(message, arg1);
        DateFormatter.writeIntLE(message, length);
        DateFormatter.writeIntLE(message, sum);
        DateFormatter.writeIntLE(message, ~command);
        if (data != null) {
            message.write(data, 0, length);
        }
        out.write(message.toByteArray());
        out.flush();
    }

    /** Reads one message into header (command, arg0, arg1, length, sum, magic) and returns its data. */
    public static byte[] read(DataInputStream in, Socket socket, long deadline, int[] header) throws IOException {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
            throw new SocketTimeoutException("time is up");
        }
        socket.setSoTimeout((int) Math.min(left, Integer.MAX_VALUE));
        byte[] raw = new byte[24];
        in.readFully(raw);
        for (int i = 0; i < 6; i++) {
            header[i] = (raw[4 * i] & 255) | (raw[4 * i + 1] & 255) << 8 | (raw[4 * i + 2] & 255) << 16 | (raw[4 * i + 3] & 255) << 24;
        }
        if (header[5] != ~header[0] || header[3] < 0 || header[3] > 1 << 20) {
            throw new IOException("bad adb message");
        }
        byte[] data = new byte[header[3]];
        in.readFully(data);
        return data;
    }
}
