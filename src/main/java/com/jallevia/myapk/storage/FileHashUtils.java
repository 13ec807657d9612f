/*
 * Computes several message digests of one file in a single read pass and renders them as styled
 * HTML text. computeHashesHtml turns each algorithm name into a MessageDigest, or a null slot when
 * the name is unknown, and hands the array to computeDigests. computeDigests streams the file once
 * through every non-null digest and returns hex strings in the same order. computeHashesHtml then
 * pairs each bold name with its value, or "--" for a null slot. If the file cannot be opened or
 * read, the whole result is a single "--".
 */
package com.jallevia.myapk.storage;

import android.text.Html;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHashUtils {
    /**
     * Compute multiple hashcode values for a given file.
     */
    public static CharSequence computeHashesHtml(File pathFile, String ...algorithms) {
        if (algorithms == null) {
            return "--";
        }

        StringBuilder result = new StringBuilder();
        MessageDigest[] digests = new MessageDigest[algorithms.length];

        int i = 0;
        for (String algorithm : algorithms) {
            try {
                // The lookup uses the name with every dash removed, so "SHA-1" is requested as
                // "SHA1". A name no provider knows leaves a null slot instead of aborting the
                // other algorithms.
                digests[i] = MessageDigest.getInstance(algorithm.replaceAll("-", ""));
            } catch (NoSuchAlgorithmException e) {
                digests[i] = null;
            }
            i++;
        }

        CharSequence[] hashValues = computeDigests(pathFile, digests);
        // computeDigests returns null when the file cannot be opened or a read fails, so one plain
        // "--" stands for every algorithm.
        if (hashValues == null || hashValues.length != algorithms.length) {
            return "--";
        }

        i = 0;
        for (String algorithm : algorithms) {
            // The caller's spelling, dashes included, is shown as the label, not the name used for
            // the lookup.
            result.append("<b>").append(algorithm).append("</b>").append("<br>");
            if (hashValues[i] == null || hashValues[i].length() < 1) {
                result.append("--");
            } else {
                result.append(hashValues[i]);
            }

            // A break goes only between entries, so two algorithms give
            // "<b>A</b><br>hexA<br><b>B</b><br>hexB" with no trailing break.
            if (i < algorithms.length - 1) {
                result.append("<br>");
            }

            i++;
        }

        return Html.fromHtml(result.toString());
    }

    /**
     * Feed the whole file into every digest and return their hex values.
     */
    private static CharSequence[] computeDigests(File file, MessageDigest ...digests) {
        if (digests == null) {
            return null;
        }

        InputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException fileNotFoundException) {
            return null;
        }

        CharSequence[] hashValues = new CharSequence[digests.length];
        int read;
        byte[] buffer = new byte[8192];
        try {
            // read returns -1 at end of stream, which ends the loop. Each chunk goes to every
            // digest, so the file is read once whatever the number of algorithms.
            while ((read = fileInputStream.read(buffer)) > 0) {
                for (MessageDigest digest : digests) {
                    if (digest != null) {
                        digest.update(buffer, 0, read);
                    }
                }
            }

            for (int i = 0; i < digests.length; i++) {
                if (digests[i] != null) {
                    // digest() finishes the hash and resets the digest. Null slots keep a null
                    // value, which the caller shows as "--".
                    byte[] hashBytes = digests[i].digest();
                    // BigInteger drops leading zero bytes, so the hex is left-padded to two chars
                    // per digest byte. Example: a 128-bit digest starting with 0x0f gives 31 hex
                    // digits plus one leading '0'.
                    hashValues[i] = String.format("%" + hashBytes.length * 2 + "s", new BigInteger(1, hashBytes).toString(16)).replace(' ', '0');
                }
            }

            return hashValues;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                // The stream is closed on every path after a successful open, including a failed
                // read, and an error while closing is ignored.
                fileInputStream.close();
            } catch (IOException e) {
            }
        }
    }
}
