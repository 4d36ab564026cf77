/*
 * Encrypts and decrypts UTF-8 text with AES-CBC under a passphrase turned into a 16-byte key.
 * encrypt builds the key and a random IV, passes them to encryptBytes, and joins the two Base64
 * texts with a colon. decrypt splits that text, recovers the IV, and passes everything to
 * decryptBytes before decoding UTF-8. Every call builds its own Cipher, so no cipher state is
 * shared between calls.
 */
package galmenia.avd.com.galmenia.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private final String charsetName = "UTF-8";
    /**
     * PKCS5 padding always adds 1 to 16 bytes, so a 5-byte input encrypts to 16 bytes and a
     * 16-byte input to 32.
     */
    private final String transformation = "AES/CBC/PKCS5Padding";
    private final String algorithm = "AES";

    // key is zero-padded or truncated to 16 bytes
    private byte[] padKeyBytes(String key) throws UnsupportedEncodingException {
        byte[] keyBytes = new byte[16];
        // With the copy capped at 16 bytes, a 3-byte key keeps its 3 bytes followed by 13 zero
        // bytes, and keys that differ only after byte 16 yield the same key.
        byte[] b = key.getBytes(charsetName);

        int len = b.length;
        if (len > keyBytes.length) len = keyBytes.length;

        System.arraycopy(b, 0, keyBytes, 0, len);

        return keyBytes;
    }

    // every call takes a fresh random IV, written in front of the ciphertext as "iv:ciphertext"
    public String encrypt(String input, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] inputBytes = input.getBytes(charsetName);
        byte[] keyBytes = padKeyBytes(key);
        byte[] ivBytes = new byte[16];
        new SecureRandom().nextBytes(ivBytes);

        byte[] result = encryptBytes(inputBytes, keyBytes, ivBytes);

        // The IV uses NO_WRAP, so no newline comes before the colon; DEFAULT may break the
        // ciphertext into lines, which Base64.decode skips on the way back. The Base64 alphabet
        // has no colon, so the separator is unambiguous.
        return Base64.encodeToString(ivBytes, Base64.NO_WRAP) + ":" + Base64.encodeToString(result, Base64.DEFAULT);
    }

    /**
     * keyBytes must be 16, 24 or 32 bytes and ivBytes 16 bytes, or init throws; a wrong key
     * usually shows up as BadPaddingException from doFinal.
     */
    public byte[] decryptBytes(byte[] bytes, byte[] keyBytes, byte[] ivBytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, algorithm);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        return cipher.doFinal(bytes);
    }

    public String decrypt(String input, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // a text stored without an IV part was encrypted with the key bytes as IV
        String[] parts = input.split(":");
        // The last part is always the ciphertext, so input with or without an IV prefix decodes
        // the same way here.
        byte[] inputBytes = Base64.decode(parts[parts.length - 1], Base64.DEFAULT);
        byte[] keyBytes = padKeyBytes(key);
        byte[] ivBytes = parts.length > 1 ? Base64.decode(parts[0], Base64.DEFAULT) : keyBytes;

        byte[] result = decryptBytes(inputBytes, keyBytes, ivBytes);

        return new String(result, charsetName);
    }

    public byte[] encryptBytes(byte[] bytes, byte[] keyBytes, byte[] ivBytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, algorithm);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        return cipher.doFinal(bytes);
    }

}
