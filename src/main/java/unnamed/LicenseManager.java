/*
 * Decides whether the app may run, using a per-car activation code, and keeps a clock that resists
 * being set back. getStatus checks the signing certificate through isOriginalApp and loads the
 * stored code, or else the code in activation.txt. It turns the VIN into a request code, verifies
 * the code as an HMAC over that request code with checkActivationCode, and caches an activated
 * result and its expiry in static fields. When no VIN can be read, a stored binding over the
 * Android ID and the last-seen time decides instead. Expiry is judged with trustedTimeMillis,
 * which combines the wall clock, elapsed realtime, a floor persisted in prefs and clock.txt, and
 * evidenceTime; a clock found running far behind is flagged as tampered and the flag is persisted.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;

import com.torbemex.RecorderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class LicenseManager {
	/**
	 * A 32-symbol alphabet without I, L, O and U. A character's index is its 5-bit value, both in
	 * encodeBase32 and in the packed prefix of timed codes.
	 */
	private static final String CHARSET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

	/**
	 * Keys in the "bz3lic" preferences file returned by getPrefs.
	 */
	private static final String KEY_CODE = "lic_code";
	private static final String KEY_REQ = "lic_req";
	private static final String KEY_WRONG_CAR = "lic_wrong_car";
	private static final String KEY_HW_CLOCK = "lic_hw";
	private static final String KEY_SEEN = "lic_seen";
	private static final String KEY_BIND = "lic_bind";
	private static final String KEY_TAMPERED = "lic_tamper";

	/**
	 * Only ACTIVATED is ever cached. WRONG_CAR, EXPIRED and NOT_ACTIVATED leave cachedStatus null,
	 * so every getStatus call evaluates them again.
	 */
	public static final int NOT_ACTIVATED = 0;
	public static final int ACTIVATED = 1;
	public static final int WRONG_CAR = 2;
	public static final int EXPIRED = 3;

	/**
	 * Null means the next getStatus works out the status afresh; otherwise it holds ACTIVATED.
	 */
	public static volatile Integer cachedStatus = null;

	/**
	 * End of a timed activation in epoch milliseconds, or 0 when there is no end.
	 */
	public static volatile long expiryTime = 0;

	/**
	 * Start of the timed term; getStatus passes it to trustedTimeMillis as startTime.
	 */
	public static volatile long expiryBase = 0;

	public static boolean clockInitialized = false;

	/**
	 * The trusted time is clockOffset plus (elapsedRealtime minus elapsedBase), so it advances
	 * with uptime whatever the wall clock does.
	 */
	public static long clockOffset = 0;

	public static long elapsedBase = 0;

	/**
	 * The last trusted time written to prefs and clock.txt; new writes happen only once the clock
	 * is ten minutes past it.
	 */
	public static long lastSavedTime = 0;
	// Lower bound for the current time, used as evidence against a clock that was set back
	public static volatile long evidenceTime;

	/**
	 * Elapsed realtime of the last background clock read, or MIN_VALUE before any; it limits reads
	 * to one per ten minutes.
	 */
	public static volatile long lastClockCheck = Long.MIN_VALUE;

	/**
	 * Set before a reader thread starts, and trustedTimeMillis starts no other thread while it is
	 * true.
	 */
	public static volatile boolean clockThreadRunning = false;

	/**
	 * Null until it is loaded from prefs or clock.txt on the first trustedTimeMillis call.
	 */
	public static Boolean clockTampered = null;

	/**
	 * Caches the result of isOriginalApp, whether it passed or failed, for as long as this static
	 * holds.
	 */
	public static volatile Boolean originalApp = null;

	public static boolean isOriginalApp(Context context) {
		Boolean cached = originalApp;
		if (cached != null) return cached;
		boolean ok = false;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
			Signature[] signers =
					info.signingInfo.getApkContentsSigners();
			boolean debug =
					(context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			// Passes only with exactly one signer on a build that is not debuggable; in every
			// other case ok stays false.
			if (signers != null && signers.length == 1 && !debug) {
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());

				NativeInit.signatureDigest = digest != null ? digest.clone() : null;
				try {
					Mac mac = Mac.getInstance("HmacSHA256");
					mac.init(new SecretKeySpec(NativeInit.hmacKey(), "HmacSHA256"));
					// A known-answer test: the HMAC of a fixed label, cut to 8 bytes, must equal
					// the fixed bytes, so NativeInit.hmacKey() must return the key those bytes
					// were made with.
					ok = MessageDigest.isEqual(
							Arrays.copyOf(mac.doFinal("BZ3TR-KAT".getBytes("UTF-8")), 8),
							NativeInit.hexToBytes("415385e17845e646"));
				} catch (Throwable ignored1) {
				}
			}
		} catch (Throwable ignored) {
		}
		if (!ok) {

			// A failed check also drops the certificate digest that was stored a few lines above.
			NativeInit.signatureDigest = null;
			DiagLog.log("license: the app is not the original");
		}
		originalApp = ok;
		return ok;
	}

	public static synchronized int getStatus(Context context) {
		// A cached ACTIVATED status is checked again once trusted time reaches the stored expiry.
		boolean expired = cachedStatus != null && expiryTime > 0
				&& trustedTimeMillis(context, expiryBase) >= expiryTime;
		if (cachedStatus == null || expired) {
			cachedStatus = null;
			if (!isOriginalApp(context)) {
				setStatus(NOT_ACTIVATED);
				return NOT_ACTIVATED;
			}
			SharedPreferences prefs = getPrefs(context);
			String activated = prefs.getString(KEY_CODE, null);
			if (activated == null) {
				// activation.txt is read only when prefs hold no code. Such a code is stored again
				// only after it verifies against a readable VIN.
				String legacy = readLegacyActivation();
				if (legacy != null) {
					DiagLog.log("license: found activation.txt from an earlier install");
					activated = legacy;
				}
			}
			// Codes must normalize to 12 characters. Any other stored code is removed together
			// with its request code, and the wrong-car flag is reset.
			if (activated != null && normalizeCode(activated).length() != 12) {
				DiagLog.log("license: a stored code of the old kind was ignored");
				prefs.edit().remove(KEY_CODE).remove(KEY_REQ).putBoolean(KEY_WRONG_CAR, false).apply();
				activated = null;
			}
			if (activated == null) {
				setStatus(NOT_ACTIVATED);
				return NOT_ACTIVATED;
			}
			String vin = extractVin(AppUtils.getSystemProperty("sys.vin"));
			if (vin != null) {
				String req = makeRequestCode(vin);
				// The result is 0 for a code without end, an expiry time for a timed code, and -1
				// when the code fails.
				long valid = checkActivationCode(activated, req);
				if (valid >= 0) {
					// Saving again refreshes the last-seen time and the binding, which the no-VIN
					// path further down depends on.
					saveActivation(context, activated, req);
					return applyActivation(context, activated, valid);
				}
				DiagLog.log("license: the stored code is not for this car");
				prefs.edit().putBoolean(KEY_WRONG_CAR, true).apply();
				setStatus(WRONG_CAR);
				return WRONG_CAR;
			}

			// With no VIN readable, an earlier wrong-car verdict still stands.
			if (prefs.getBoolean(KEY_WRONG_CAR, false)) {
				setStatus(WRONG_CAR);
				return WRONG_CAR;
			}
			String savedReq = prefs.getString(KEY_REQ, null);
			long validOrig = savedReq != null ? checkActivationCode(activated, savedReq) : -1;
			// The code must also be present in prefs, so a code found only in activation.txt is
			// never accepted without a VIN.
			if (savedReq != null && prefs.getString(KEY_CODE, null) != null
					&& validOrig >= 0) {
				long seen = prefs.getLong(KEY_SEEN, 0);
				String bind = prefs.getString(KEY_BIND, null);
				String expected = computeBind(context, savedReq, seen);
				String grounds = null;
				// The binding is recomputed from the Android ID. An empty result, which
				// computeBind returns when the ID is missing, counts as a mismatch.
				if (bind == null || expected.isEmpty()
						|| !MessageDigest.isEqual(bind.getBytes(), expected.getBytes())) {
					grounds = "license: the VIN cannot be read and the stored activation is not from this head unit";
				} else {
					long age = System.currentTimeMillis() - seen;
					// The last VIN check may lie at most one day in the future and at most 30 days
					// in the past. A check made 31 days ago is refused.
					if (age < -24L * 3600 * 1000 || age > 30L * 24 * 3600 * 1000) {
						grounds = "license: the VIN cannot be read and was last checked too long ago";
					}
				}
				if (grounds == null) return applyActivation(context, activated, validOrig);
				DiagLog.log(grounds);
			}
			setStatus(NOT_ACTIVATED);
			return NOT_ACTIVATED;
		}
		return cachedStatus;
	}

	public static void setStatus(int status) {
		// Any status other than ACTIVATED also clears the expiry, so a later activation starts
		// from a clean state.
		cachedStatus = status == ACTIVATED ? Integer.valueOf(status) : null;
		if (status != ACTIVATED) {
			expiryTime = 0;
			expiryBase = 0;
		}
	}

	public static int applyActivation(Context context, String normalized, long expiresAt) {
		long base = 0;
		int status;
		if (expiresAt > 0) {
			// A timed code's term start is passed to trustedTimeMillis as startTime, which changes
			// how a wall clock far behind that start is handled.
			base = startFromCode(expiresAt, normalized);
			if (trustedTimeMillis(context, base) < expiresAt) {
				expiryTime = expiresAt;
				expiryBase = base;
				status = ACTIVATED;
			} else {
				status = EXPIRED;
			}
		} else {
			status = ACTIVATED;
			expiryTime = 0;
			expiryBase = base;
		}
		setStatus(status);
		return status;
	}

	public static synchronized void onVinRead(Context context, String vin) {
		String v = extractVin(vin);
		if (v == null) return;
		SharedPreferences prefs = getPrefs(context);
		String activated = prefs.getString(KEY_CODE, null);
		if (activated == null) return;
		// The request code for the newly read VIN either confirms the stored code or marks the car
		// as wrong. On a mismatch the cache is cleared and the recorder service is stopped.
		if (checkActivationCode(activated, makeRequestCode(v)) >= 0) {
			saveActivation(context, activated, makeRequestCode(v));
		} else {
			DiagLog.log("license: the helper read another car's VIN, activation dropped");
			prefs.edit().putBoolean(KEY_WRONG_CAR, true).apply();
			cachedStatus = null;
			context.stopService(new Intent(context, RecorderService.class));
		}
	}

	public static void saveActivation(Context context, String normalized, String req) {
		long now = System.currentTimeMillis();
		// The binding is computed over the same now that is stored as the seen time, so the
		// recomputation in getStatus matches.
		getPrefs(context).edit()
				.putString(KEY_CODE, normalized)
				.putString(KEY_REQ, req)
				.putBoolean(KEY_WRONG_CAR, false)
				.putLong(KEY_SEEN, now)
				.putString(KEY_BIND, computeBind(context, req, now))
				.apply();
	}

	public static String computeBind(Context context, String req, long seen) {
		try {
			String androidId = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId == null || androidId.isEmpty()) return "";
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(NativeInit.hmacKey(), "HmacSHA256"));
			// The result is the full 32-byte MAC in base32. Any exception gives an empty string
			// instead.
			return encodeBase32(mac.doFinal((
					"BZ3TR-BIND|1|" + req + "|" + androidId + "|" + seen).getBytes("UTF-8")));
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * @return the expiry time in milliseconds; 0 means that it is valid without end; -1 means it is not valid
	 */
	public static long checkActivationCode(String code, String requestCode) {
		try {
			String c = normalizeCode(code);
			// Two forms are accepted. A permanent code equals makeCode of the request code. A
			// timed code is a 3-character prefix followed by a 9-character check.
			if (c.length() != 12) return -1;

			if (MessageDigest.isEqual(c.getBytes("UTF-8"),
					makeCode(requestCode).getBytes("UTF-8")))
				return 0;
			// The first three characters pack the day number and the term in days
			int packed = (CHARSET.indexOf(c.charAt(0)) << 10)
					| (CHARSET.indexOf(c.charAt(1)) << 5)
					| CHARSET.indexOf(c.charAt(2));
			int days = packed >> 5;
			int until = packed & 0x1f;
			if (days <= 0 || until <= 0) return -1;
			if (!MessageDigest.isEqual(c.substring(3).getBytes("UTF-8"),
					makeCheckCode(days, until, requestCode).getBytes("UTF-8")))
				return -1;

			// The expiry lies that many whole days after a fixed base instant.
			return (days * 86400000L + 1767213000000L);
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * @param expiresAt expiry time of the code
	 * @return the start of the term that ends at expiresAt
	 */
	public static long startFromCode(long expiresAt, String code) {
		// The term is read without checking the code again; its only caller, applyActivation,
		// passes a code that checkActivationCode already accepted.
		String normalized = normalizeCode(code);
		int packed = (CHARSET.indexOf(normalized.charAt(0)) << 10)
				| (CHARSET.indexOf(normalized.charAt(1)) << 5)
				| CHARSET.indexOf(normalized.charAt(2));
		int term = packed & 0x1f;
		// With a term of 3, the start falls 4 days before the expiry.
		return expiresAt - (long) (term + 1) * 86400000L;
	}

	/**
	 * Returns the latest timestamp not past CAP, taken from package install and update times and
	 * from files under external storage. It returns 0 when none is found.
	 */
	public static long latestFileTime(Context context) {
		long latest = 0;
		final long CAP = 1862253000000L;
		try {
			for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
				if (info.lastUpdateTime > latest && info.lastUpdateTime <= CAP)
					latest = info.lastUpdateTime;
				if (info.firstInstallTime > latest && info.firstInstallTime <= CAP)
					latest = info.firstInstallTime;
			}
		} catch (Throwable ignored) {
		}
		try {
			ArrayDeque<Object[]> dirs = new ArrayDeque<>();
			// A breadth-first walk. Directories are listed to a depth of 3, and the walk stops
			// taking new directories once 3000 entries have been visited.
			dirs.add(new Object[] { Environment.getExternalStorageDirectory(), 0 });
			int visited = 0;
			while (!dirs.isEmpty() && visited < 3000) {
				Object[] entry = dirs.poll();
				File[] kids = ((File) entry[0]).listFiles();
				if (kids == null) continue;
				for (File kid : kids) {
					visited++;
					long t = kid.lastModified();
					if (t > latest && t <= CAP) latest = t;
					if (kid.isDirectory() && (int) entry[1] < 3)
						dirs.add(new Object[] { kid, (int) entry[1] + 1 });
				}
			}
		} catch (Throwable ignored) {
		}
		return latest;
	}

	public static String makeCode(String requestCode) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(NativeInit.hmacKey(), "HmacSHA256"));
		// 8 bytes are 64 bits, which give 13 base32 characters (12 full groups plus 4 leftover
		// bits); the code keeps the first 12.
		String mac40 = encodeBase32(Arrays.copyOf(mac.doFinal(("BZ3TR-ACT|2|" + requestCode)
				.getBytes("UTF-8")), 8))
				.substring(0, 12);
		return mac40;
	}

	public static String makeCheckCode(int days, int term, String requestCode)
			throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException {
		Mac mac2 = Mac.getInstance("HmacSHA256");
		mac2.init(new SecretKeySpec(NativeInit.hmacKey(), "HmacSHA256"));
		// Same MAC scheme with a different label that also covers days and term; 9 characters are
		// kept to complete a 12-character code.
		return encodeBase32(Arrays.copyOf(mac2.doFinal(("BZ3TR-ACT|3|" + requestCode
						+ "|" + days + "|" + term).getBytes("UTF-8")), 8))
				.substring(0, 9);
	}

	public static File activationFile() {
		// clock.txt is kept in the same directory as activation.txt.
		return new File(new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOCUMENTS), "BZ3TripRecorder"), "activation.txt");
	}

	public static void writeActivationFile(String normalized) {
		File file = activationFile();
		try {
			File dir = file.getParentFile();
			if (dir != null && !dir.isDirectory()) dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// The code is written in dashed form; normalizeCode strips the dashes again when
				// the file is read back.
				out.write((formatCode(normalized) + "\n").getBytes("UTF-8"));
			}
		} catch (IOException | SecurityException e) {
			DiagLog.log("license: could not write " + file + ": " + e);
		}
	}

	public static long[] readClockFile() {
		// Returns {time, 1 if tampered}. It returns {0, 0} when the file is missing, longer than
		// 64 bytes, or cannot be parsed.
		long[] res = new long[] { 0, 0 };
		File file = new File(activationFile().getParentFile(), "clock.txt");
		if (!file.isFile() || file.length() > 64) return res;
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[(int) file.length()];
			int len = in.read(buf);
			String s = new String(buf, 0, Math.max(0, len), "UTF-8");
			String[] parts = s.trim().split("\\s+");
			res[0] = Long.parseLong(parts[0]);
			if (parts.length > 1 && parts[1].equals("T")) res[1] = 1;
		} catch (IOException | RuntimeException ignored) {
		}
		return res;
	}

	public static void writeClockFile(long t, boolean tampered) {
		File file = new File(activationFile().getParentFile(), "clock.txt");
		try {
			File dir = file.getParentFile();
			if (dir != null && !dir.isDirectory()) dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// Writes the time, followed by a "T" line when tampered, which is the layout
				// readClockFile parses.
				out.write((t + (tampered ? "\nT\n" : "\n")).getBytes("UTF-8"));
			}
		} catch (IOException | SecurityException ignored) {
		}
	}

	public static String normalizeCode(String s) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder();
		for (char ch : s.toUpperCase(Locale.US).toCharArray()) {
			if (ch == 'O') ch = '0';
			else if (ch == 'I' || ch == 'L') ch = '1';
			if (CHARSET.indexOf(ch) >= 0) b.append(ch);
		}
		return b.toString();
	}

	public static String formatCode(String s) {
		String n = normalizeCode(s);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n.length(); i++) {
			// A 12-character code becomes XXXX-XXXX-XXXX.
			if (i > 0 && i % 4 == 0) b.append('-');
			b.append(n.charAt(i));
		}
		return b.toString();
	}

	public static String encodeBase32(byte[] data) {
		StringBuilder b = new StringBuilder();
		int buffer = 0, bits = 0;
		for (byte d : data) {
			buffer = (buffer << 8) | (d & 0xFF);
			bits += 8;
			// Emits 5 bits at a time, most significant bits first. Bits above the current group
			// are masked away, so the int shifting past its width does no harm.
			for (; bits >= 5; bits -= 5) b.append(CHARSET.charAt(buffer >> (bits - 5) & 31));
		}
		// A leftover group of fewer than 5 bits is padded with zeros on the right. No padding
		// characters are added.
		if (bits > 0) b.append(CHARSET.charAt(buffer << (5 - bits) & 31));
		return b.toString();
	}

	public static SharedPreferences getPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("bz3lic", Context.MODE_PRIVATE);
	}

	/**
	 * Matches 17 characters from the digits and the letters other than I, O and Q.
	 */
	public static final Pattern vinPattern = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");

	public static String extractVin(String raw) {
		if (raw == null) return null;
		Matcher m = vinPattern.matcher(raw.trim().toUpperCase(Locale.US));
		// Takes the first such run anywhere in the upper-cased text, so surrounding text is
		// ignored.
		return m.find() ? m.group() : null;
	}

	public static String makeRequestCode(String vin) {
		byte[] hash;
		String s = "BZ3TR-REQ|1|" + vin;
		try {
			hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The first 15 characters of the hash are followed by a check character: the sum of each
		// character's value times its 1-based position, mod 32.
		String data = encodeBase32(hash).substring(0, 15);
		int sum = 0;
		for (int i = 0; i < data.length(); ) {
			sum += CHARSET.indexOf(data.charAt(i)) * (++i);
		}
		String full = data + CHARSET.charAt(sum % 32);
		// The request code has dashes, and its dashed form is what the HMACs and the saved lic_req
		// use.
		return full.substring(0, 4) + "-" + full.substring(4, 8) + "-"
				+ full.substring(8, 12) + "-" + full.substring(12);
	}

	public static String readLegacyActivation() {
		File file = activationFile();
		// Returns the normalized code. It returns null when the file is missing, larger than 4096
		// bytes, unreadable, or empty after normalization.
		if (!file.isFile() || file.length() > 4096) return null;
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[(int) file.length()];
			int len = in.read(buf);
			String s = normalizeCode(new String(buf, 0, Math.max(0, len), "UTF-8"));
			return s.isEmpty() ? null : s;
		} catch (IOException | SecurityException e) {
			return null;
		}
	}

	/** The stored floor of the trusted clock: the later of prefs lic_hw and clock.txt. */
	public static long loadTrustedTime(Context context) {
		return Math.max(getPrefs(context).getLong(KEY_HW_CLOCK, 0), readClockFile()[0]);
	}

	// Current time that never runs behind what was seen before; Long.MAX_VALUE once the clock was set back.
	public static synchronized long trustedTimeMillis(Context context, long startTime) {
		if (clockTampered == null) {

			// Either persisted flag is enough; once set, every call returns Long.MAX_VALUE.
			clockTampered = getPrefs(context).getBoolean(KEY_TAMPERED, false)
					|| readClockFile()[1] == 1;
		}
		if (clockTampered) {

			return Long.MAX_VALUE;
		}
		long now = System.currentTimeMillis();
		long elapsed = SystemClock.elapsedRealtime();
		if (!clockInitialized) {
			long floor = loadTrustedTime(context);
			// The first call anchors the trusted clock at the stored floor and at the current
			// elapsed realtime.
			clockOffset = lastSavedTime = floor;
			elapsedBase = elapsed;
			clockInitialized = true;
		}
		// A background read starts when none has run yet, when more than ten minutes of uptime
		// have passed, or when elapsed realtime has fallen below the last check.
		if (!clockThreadRunning && (lastClockCheck == Long.MIN_VALUE
				|| elapsed - lastClockCheck > 10 * 60 * 1000L
				|| elapsed < lastClockCheck)) {
			clockThreadRunning = true;
			final Context app = context.getApplicationContext();
			Thread clockRead = new Thread(new BackgroundTask3(app, 0), "license-clock");
			clockRead.setDaemon(true);
			clockRead.start();
		}
		long evidence = evidenceTime;
		long mine = clockOffset + (elapsed - elapsedBase);
		// When the wall clock is more than an hour before startTime, no tampering verdict is made,
		// the wall clock is ignored, and only evidence may raise the trusted time.
		if (now < startTime - 60 * 60 * 1000L) {

			if (evidence > mine) {
				clockOffset += evidence - mine;
				mine = evidence;
			}
			return mine;
		}
		// After 3 minutes of uptime since anchoring, the clock is marked tampered and the state
		// persisted when trusted time runs over 3 hours ahead of the wall clock, or evidence over
		// 2 days ahead. For example, a floor from yesterday with the wall clock set to the day
		// before gives about 24 hours, so it is marked.
		if (elapsed - elapsedBase > 3 * 60 * 1000L
				&& (mine - now > 3 * 60 * 60 * 1000L
				|| evidence - now > 2L * 24 * 3600 * 1000)) {
			DiagLog.log("license: the clock is behind what the car has seen (own "
					+ (mine - now) / 60000 + " min, evidence "
					+ (evidence - now) / 60000 + " min): trial over");
			clockTampered = true;
			getPrefs(context).edit().putBoolean(KEY_TAMPERED, true).apply();
			writeClockFile(lastSavedTime, true);
			return Long.MAX_VALUE;
		}
		// Evidence is adopted only if it is not ahead of the wall clock.
		if (evidence > mine && evidence <= now) {
			clockOffset += evidence - mine;
			mine = evidence;
		}
		long fwd = mine;
		// Forward jumps of the wall clock move the trusted clock forward; backward jumps do not.
		if (now > fwd) {
			clockOffset += now - fwd;
			fwd = now;
		}
		// The floor is persisted only in steps of more than ten minutes, which limits writes to
		// prefs and the file.
		if (fwd > lastSavedTime + 10 * 60 * 1000L) {
			lastSavedTime = fwd;
			getPrefs(context).edit().putLong(KEY_HW_CLOCK, fwd).apply();
			writeClockFile(fwd, false);
		}
		return fwd;
	}
}
