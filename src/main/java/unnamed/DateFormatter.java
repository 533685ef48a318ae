/*
 * Wraps either an ICU or a java.text SimpleDateFormat, picked from the app's language flags, and
 * formats dates or epoch-millisecond numbers with whichever was built. Static helpers write
 * little-endian ints and read whole files. A second constructor reuses the two fields for a
 * private and an RSA public key.
 */
package unnamed;

import android.icu.text.SimpleDateFormat;
import android.icu.util.ULocale;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {
    public final Serializable icuFormat;
    public final Serializable javaFormat;

    /**
     * Only one field is set: Persian gets ICU with the Persian calendar and Latin digits, others
     * get java.text with Russian, Omani Arabic or the device locale.
     */
    public DateFormatter(String s) {
        if (Strings.isPersian) {
            ULocale l = new ULocale("fa_IR@calendar=persian;numbers=latn");
            this.icuFormat = new SimpleDateFormat(s, l);
            this.javaFormat = null;
        } else {
            Locale l;
            if ("ru".equals(Strings.language)) {
                l = new Locale.Builder().setLanguage("ru").setRegion("RU").build();
            } else if (Strings.isPersian) {
                l = LocaleFactory.create("fa", "IR", "nu", "latn");
            } else if (Strings.isArabic) {
                l = LocaleFactory.create("ar", "OM", "nu", "latn");
            } else l = Locale.getDefault();
            this.javaFormat = new java.text.SimpleDateFormat(s, l);
            this.icuFormat = null;
        }
    }

    public static final byte[] DIGEST_INFO_PREFIX = {48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};

    /**
     * Low byte first, so 0x01020304 is written as 04 03 02 01.
     */
    public static void writeIntLE(ByteArrayOutputStream out, int w) {
        out.write(w & 255);
        out.write(w >>> 8 & 255);
        out.write(w >>> 16 & 255);
        out.write(w >>> 24 & 255);
    }

    /**
     * The buffer is sized once from the file length, and the loop repeats because a read may
     * return fewer bytes than asked.
     */
    public static byte[] readFile(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            int n = (int)f.length();
            byte[] data = new byte[n];
            int k,p=0;
            while (p<n) {
                k = in.read(data, p, n - p);
                if (k>=0) p+=k;
                else break;
            }
            return data;
        } finally {
            in.close();
        }
    }

    /**
     * Numbers become epoch-millisecond Dates; ICU is used when present, otherwise java.text.
     */
    public final String format2(Object o) {
        if (o instanceof Number) o=new Date(((Number)o).longValue());
        SimpleDateFormat fmt = (SimpleDateFormat) this.icuFormat;
        return fmt != null ? fmt.format(o) : ((java.text.SimpleDateFormat)javaFormat).format(o);
    }

    public DateFormatter(PrivateKey key, RSAPublicKey publicKey) {
        this.javaFormat = key;
        this.icuFormat = publicKey;
    }
}
