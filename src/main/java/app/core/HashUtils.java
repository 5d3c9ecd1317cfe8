/*
 * Computes MD5 digests as lowercase 32-character hex for strings and for files, and checks a file
 * against an expected digest. Errors end in a null result, with some of them recorded to
 * Crashlytics. matchesMd5 treats null input, an empty expected value or an unreadable file as a
 * mismatch.
 */
package app.core;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class HashUtils {

    public static String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(input.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // ORing with 0x100 always yields three hex digits, so the substring keeps exactly
                // two. Byte 0x0a becomes "10a" and then "0a".
                hex.append(Integer.toHexString(0x100 | (b & 0xff)).substring(1, 3));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    public static String md5File(File file) {
        final MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }

        final byte[] buffer = new byte[8192];
        int read;
        try {
            InputStream is = new FileInputStream(file);
            try {
                // Reads in 8 KB chunks until read returns -1 at end of stream.
                while ((read = is.read(buffer)) > 0) {
                    md.update(buffer, 0, read);
                }
                byte[] md5sum = md.digest();
                BigInteger bigInt = new BigInteger(1, md5sum);
                String output = bigInt.toString(16);
                // BigInteger drops leading zeros, so a digest starting with byte 0x0f prints 31
                // digits. Left-padding to 32 restores them.
                output = String.format("%32s", output).replace(' ', '0');
                return output;
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (FileNotFoundException ignored) {
        }

        // Reached when the file cannot be opened, which is not recorded, or when reading fails.
        return null;
    }

    public static boolean matchesMd5(String expectedMd5, File file) {
        if (TextUtils.isEmpty(expectedMd5) || file == null) {
            return false;
        }
        String actual = md5File(file);
        if (actual == null) {
            return false;
        }
        // Case-insensitive, so an uppercase expected digest still matches the lowercase output.
        return actual.equalsIgnoreCase(expectedMd5);
    }

}
