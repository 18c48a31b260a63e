/*
 * Helpers for identity strings: a per-install UUID kept in the default SharedPreferences, and
 * lowercase hex MD5 digests of a string or of a file's contents.
 */
package com.zenlavik.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class IdentityUtils {
    /**
     * Returns the stored value when one is present. Otherwise it creates a value, saves it with
     * apply, which writes asynchronously, and returns it. With no prefix the UUID is random, so it
     * stays fixed only as long as the stored entry does. With a prefix it is a name-based UUID
     * built from the prefix bytes, so the same prefix always gives the same value.
     */
    public static String getInstallId(Context context, String prefix) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key;
        if (prefix == null)
            key = "UUID";
        else
            key = "UUID_" + prefix;
        String uuid = preferences.getString(key, null);
        if (uuid == null) {
            if (prefix == null) {
                uuid = UUID.randomUUID().toString();
            } else {
                uuid = UUID.nameUUIDFromBytes(prefix.getBytes()).toString();
            }
            preferences.edit().putString(key, uuid).apply();
        }
        return uuid;
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                hexString.append(Integer.toHexString(0xFF & aMessageDigest | 0x100).substring(1, 3));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Null is returned only when the MD5 algorithm is unavailable.
        return null;
    }

    public static String md5File(File file) {
        MessageDigest digest;
        InputStream is = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(file);
            // The file is streamed in 8192-byte chunks, so it is never held whole in memory. Null
            // is returned if the file cannot be opened or read.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            byte[] md5sum = digest.digest();

            // Create Hex String
            StringBuilder output = new StringBuilder();
            for (byte aMd5sum : md5sum)
                output.append(Integer.toHexString(0xFF & aMd5sum | 0x100).substring(1, 3));
            return output.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
