/*
 * Stand-in for the app's native library (not in this repository), which in the original build
 * supplied the licence HMAC key, presumably derived from the APK signer digest. This stand-in
 * holds NO key: hmacKey() always throws, so LicenseManager refuses every licence check
 * (isOriginalApp is false, getStatus is NOT_ACTIVATED, no activation code validates).
 */
package unnamed;

public final class NativeInit {
    /** SHA-256 of the APK's single signing certificate, published by LicenseManager.isOriginalApp. */
    public static volatile byte[] signatureDigest;

    private NativeInit() {
    }

    /** The licence key. None exists in this build. */
    public static byte[] hmacKey() {
        throw new IllegalStateException("no licence key in this build");
    }

    /** Decodes a string of hex digit pairs into bytes. */
    public static byte[] hexToBytes(String hex) {
        int n = hex.length();
        if (n % 2 != 0)
            throw new IllegalArgumentException("odd hex length");
        byte[] out = new byte[n / 2];
        for (int i = 0; i < n; i += 2) {
            int hi = Character.digit(hex.charAt(i), 16), lo = Character.digit(hex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("not a hex digit at " + i);
            out[i / 2] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
