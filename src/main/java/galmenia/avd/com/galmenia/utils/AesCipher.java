package galmenia.avd.com.galmenia.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private final String charsetName = "UTF-8";
    private final String transformation = "AES/CBC/PKCS5Padding";
    private final String algorithm = "AES";

    // key is zero-padded or truncated to 16 bytes
    private byte[] padKeyBytes(String key) throws UnsupportedEncodingException {
        byte[] keyBytes = new byte[16];
        byte[] b = key.getBytes(charsetName);

        int len = b.length;
        if (len > keyBytes.length) len = keyBytes.length;

        System.arraycopy(b, 0, keyBytes, 0, len);

        return keyBytes;
    }

    // the key bytes are also used as IV
    public String encrypt(String input, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] inputBytes = input.getBytes(charsetName);
        byte[] keyBytes = padKeyBytes(key);

        byte[] result = encryptBytes(inputBytes, keyBytes, keyBytes);

        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    public byte[] decryptBytes(byte[] bytes, byte[] keyBytes, byte[] ivBytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, algorithm);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        byte[] result = cipher.doFinal(bytes);

        return result;
    }

    public String decrypt(String input, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] inputBytes = Base64.decode(input, Base64.DEFAULT);
        byte[] keyBytes = padKeyBytes(key);

        byte[] result = decryptBytes(inputBytes, keyBytes, keyBytes);

        return new String(result, charsetName);
    }

    public byte[] encryptBytes(byte[] bytes, byte[] keyBytes, byte[] ivBytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, algorithm);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        byte[] result = cipher.doFinal(bytes);

        return result;
    }

}
