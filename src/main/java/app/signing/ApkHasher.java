/*
 * Computes SHA-256 fingerprints, as uppercase hex, of the installed APK's contents and of a
 * package's signing certificate. collectApkHashes opens the app's own APK as a jar and passes each
 * matching entry to hashEntry. hashEntry reads the entry with readBytes, hashes it with sha256 and
 * formats it with toHex. The results land in static SdkConfig fields. getSignature and getVersion
 * read package info through the Context given to the constructor.
 */
package app.signing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import app.integrity.SdkConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ApkHasher {
    public Context mContext;

    public ApkHasher(Context context) {
        this.mContext = context;
    }

    /**
     * Loads the whole entry into memory and returns its hex SHA-256; try-with-resources closes the
     * stream either way. A read failure prints the entry name and is rethrown, so the caller
     * decides what happens.
     */
    public String hashEntry(JarFile jarFile, ZipEntry entry) throws NoSuchAlgorithmException, IOException {
        try (InputStream input = jarFile.getInputStream(entry)) {
            return hexSha256(readBytes(input, (int) entry.getSize()));
        } catch (IOException exception) {
            System.out.println("Could not obtain class entry for " + entry.getName());
            throw exception;
        }
    }

    /**
     * Uses only the first signing certificate, in its character form. With flag set, that text
     * rather than the raw bytes is hashed, using the default charset, and returned as hex;
     * otherwise the text is returned as is.
     */
    public String getSignature(String name, boolean flag) throws NoSuchAlgorithmException {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(name, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
        Signature sig = info.signatures[0];
        String result = new String(sig.toChars());
        if (flag) {
            result = toHex(sha256(result));
        }
		return result;
	}

    /**
     * Formats the package version as "versionName/versionCode", for example "1.2.0/37"; "" when
     * the package is not installed.
     */
    public String getVersion(String name) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(name, 0);
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
            return "";
        }
        String version = info.versionName + "/" + info.versionCode;
        return version;
	}

    // Hashes the APK's dex files, Mono runtime libraries and game assembly into SdkConfig.
    public void collectApkHashes() throws IOException {
        String apk = mContext.getApplicationInfo().sourceDir;
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(apk);
            Enumeration<JarEntry> entries = jarFile.entries();
            ArrayList<EntryDigest> hashes = new ArrayList<>();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // A substring test, so classes.dex and classes2.dex both match; their digests are
                // kept in archive order for the string built after the loop.
                if (entry.getName().contains(".dex")) {
                    hashes.add(new EntryDigest(entry.getName(), hashEntry(jarFile, entry)));
                }

                // Later matches overwrite earlier ones. If libmono.so sits under both armeabi and
                // armeabi-v7a, the entry that comes last in the archive wins. The x86 test works
                // the same way and also matches x86_64 paths.
                if (entry.getName().contains("libmono.so") && entry.getName().contains("armeabi")) {
                    SdkConfig.armeabiMonoHash = "armeabi: " + hashEntry(jarFile, entry);
                }
                if (entry.getName().contains("libmono.so") && entry.getName().contains("x86")) {
                    SdkConfig.x86MonoHash = "x86: " + hashEntry(jarFile, entry);
                }
                if (entry.getName().contains("Assembly-CSharp.dll")) {
                    SdkConfig.assemblyHash = hashEntry(jarFile, entry);
                }
            }
            jarFile.close();
            // Each digest is appended as name:hex with no separator, after whatever dexHashes
            // already holds, giving for example "classes.dex:AB12…classes2.dex:CD34…".
            Iterator<EntryDigest> hashIterator = hashes.iterator();
            while (hashIterator.hasNext()) {
                EntryDigest digest = hashIterator.next();
                SdkConfig.dexHashes += digest.getName() + ":" + digest.getDigest();
            }
        } catch (IOException exception) {
            // Failures, including running out of memory on a large entry, are printed and
            // swallowed, so fields set before the failure keep their values.
            exception.printStackTrace();
        } catch (NoSuchAlgorithmException exception2) {
            exception2.printStackTrace();
        } catch (OutOfMemoryError exception3) {
            exception3.printStackTrace();
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException exception4) {
                    exception4.printStackTrace();
                }
            }
        }
    }

    public byte[] sha256(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        return digest.digest(bytes);
    }

    public byte[] sha256(String input) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        return digest.digest(input.getBytes());
    }

    public String hexSha256(byte[] bytes) throws NoSuchAlgorithmException {
        return toHex(sha256(bytes));
    }

    /**
     * length only sizes the read buffer. The loop reads to end of stream, so the result holds
     * every remaining byte whatever length was.
     */
    public byte[] readBytes(InputStream input, int length) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[length];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.flush();
            return output.toByteArray();
        }
	}

	    /**
	     * Pads to two digits per byte, keeping the leading zeros BigInteger drops. For example,
	     * {0x0A, 0xFF} gives the value 2815, the format "%04X" and the result "0AFF". Signum 1
	     * keeps bytes with the top bit set from turning the value negative.
	     */
	    static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }
}
