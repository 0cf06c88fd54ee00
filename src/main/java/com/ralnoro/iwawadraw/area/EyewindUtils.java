/*
 * Decodes Base64 text and DES-decrypts it with the key built from desKey, returning a String in a
 * chosen charset; it also decrypts the whole contents of an InputStream. decryptString runs
 * decodeBase64 and then decryptDes, and decryptStream runs readAllBytes and then decryptDes. The
 * decode table filled in the static block is shared state read by decodeBase64.
 */
package com.ralnoro.iwawadraw.area;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Base64 decoding and DES decryption helpers.
 */
public class EyewindUtils {

    private static String desKey = "YOUR_KEY";
    /**
     * Maps a character code to its 6-bit Base64 value, or to -1 for anything outside the alphabet,
     * including '=' and whitespace.
     */
    private static byte[] decodeTable = new byte[0x100];
    private static char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

    static {
        // Fill the decode table with -1s for invalid Base64 characters
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = -1;
        }

        // Fill A-Z with 0-25
        for (int i = 0x41; i <= 0x5A; i++) {
            decodeTable[i] = (byte) (i - 0x41);
        }

        // Fill a-z with 26-51
        for (int i = 0x61; i <= 0x7A; i++) {
            decodeTable[i] = (byte) (i - 0x47);
        }

        // Fill 0-9 with 52-61
        for (int i = 0x30; i <= 0x39; i++) {
            decodeTable[i] = (byte) (i + 0x04);
        }

        decodeTable[0x2B] = 0x3E; // +
        decodeTable[0x2F] = 0x3F; // /
    }

    /**
     * Characters without a table value are skipped, so padding, line breaks and spaces are ignored
     * rather than rejected.
     */
    private static byte[] decodeBase64(char[] chars) {
        System.out.println("cArr--------------------------:" + chars);
        int length = chars.length;
        for (char c : chars) {
            if (c > 255 || decodeTable[c] < 0) {
                length--;
            }
        }
        // Every 4 valid characters give 3 bytes, and a remainder of 2 or 3 adds 1 or 2 bytes. For
        // example, 10 valid characters give 2*3+1 = 7 bytes, and the 4 leftover bits are dropped.
        int outLength = (length / 4) * 3;
        switch (length % 4) {
            case 2:
                outLength++;
                break;
            case 3:
                outLength += 2;
                break;
        }
        byte[] output = new byte[outLength];
        int bits = 0;
        int bitCount = 0;
        int outIndex = 0;
        for (char ch : chars) {
            byte b = ch > 255 ? (byte) -1 : decodeTable[ch];
            if (b >= 0) {
                // Only the low bitCount+6 bits matter. bitCount stays below 8 after each output,
                // so bits shifted out of the int do no harm.
                bits = (bits << 6) | b;
                bitCount += 6;
                if (bitCount >= 8) {
                    bitCount -= 8;
                    // Emits the top 8 pending bits and keeps the remaining bitCount bits for the
                    // next character.
                    output[outIndex] = (byte) ((bits >> bitCount) & 255);
                    outIndex++;
                }
            }
        }
        if (outIndex == outLength) {
            return output;
        }
        throw new Error("Miscalculated data length (wrote " + outIndex + " instead of " + outLength + ")");
    }

    /**
     * Builds the key from desKey's bytes in the platform default charset (DESKeySpec takes the
     * first 8) and decrypts with the provider's default DES mode and padding. On any failure it
     * prints the exception and returns null.
     */
    private static byte[] decryptDes(byte[] data) {
        try {
            SecureRandom secureRandom = new SecureRandom();
            generateDesKey();
            DESKeySpec keySpec = new DESKeySpec(desKey.getBytes());
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            Cipher instance = Cipher.getInstance("DES");
            instance.init(Cipher.DECRYPT_MODE, secretKey, secureRandom);
            return instance.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("1exception:" + e.toString());
            return null;
        }
    }

    /**
     * Reads the whole stream and decrypts it; returns null when decryption fails.
     */
    public static byte[] decryptStream(InputStream inputStream) throws IOException {
        return decryptDes(readAllBytes(inputStream));
    }

    /**
     * Decodes Base64 text, decrypts it and reads the result as UTF-8.
     */
    public static String decryptDefault(String text) throws UnsupportedEncodingException {
        return decryptString(text, "UTF-8");
    }

    public static String decryptString(String text, String charsetName) throws UnsupportedEncodingException {
        return new String(decryptDes(decodeBase64(text.toCharArray())), charsetName);
    }

    private static byte[] generateDesKey() {
        SecureRandom random = new SecureRandom();
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance("DES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        keyGenerator.init(random);
        return keyGenerator.generateKey().getEncoded();
    }

    /**
     * Reads inputStream to its end in 16 KB chunks and closes it through the BufferedInputStream
     * wrapper before returning the bytes. On a read failure it closes the streams and rethrows.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream inputs = new ByteArrayOutputStream();
        BufferedInputStream binput = null;
        try {
            binput = new BufferedInputStream(inputStream);
        } catch (Throwable ignored) {
        }
        try {
            byte[] bytes = new byte[16384];
            while (true) {
                // read returns -1 only at end of stream, so the loop continues through any reads
                // of 0 bytes.
                int numRead = binput.read(bytes);
                if (numRead == -1) {
                    byte[] out = inputs.toByteArray();
                    try {
                        binput.close();
                        inputs.close();
                    } catch (Exception ex) {
                        System.out.println(ex);
                    }
                    return out;
                } else if (numRead > 0) {
                    inputs.write(bytes, 0, numRead);
                }
            }
        } catch (Throwable e) {
            if (binput != null) {
                try {
                    binput.close();
                } catch (Exception ex) {
                    System.out.println(ex);
                    throw e;
                }
            }
            inputs.close();
            throw e;
        }
    }
}
