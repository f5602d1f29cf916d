/*
 * Offers MD5 digests of files and strings as lowercase hex, random UUID strings, and RSA
 * encryption with the public key held in Constants. Failures are logged and reported through the
 * return value instead of being thrown: null for the digests and an empty string for RSA.
 */
package com.mimeren.eshore.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * 摘要、GUID 与 RSA 加密工具类
 */
public class SecurityUtil {

    private static final String TAG = "SecurityUtil";

    /**
     * 文件的 MD5（小写十六进制）；文件不存在、是目录或读取出错时返回 null
     */
    public static String md5(File file) {
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // The file is read in 8 KB chunks, so a large file is never held in memory whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            LogUtil.i(TAG, e.toString());
            return null;
        } finally {
            IOUtil.closeStream(in);
        }
    }

    /**
     * 字符串（UTF-8）的 MD5（小写十六进制）；null 返回 null
     */
    public static String md5Hash(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            LogUtil.i(TAG, e.toString());
            return null;
        }
    }

    /**
     * A random UUID in its 36-character form with dashes.
     */
    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * 用 Constants.RSA_PUBLIC_KEY 加密（RSA/ECB/PKCS1Padding），返回 Base64；出错返回空串
     */
    public static String rsaEncode(String text) {
        try {
            byte[] keyBytes = Base64.decode(Constants.RSA_PUBLIC_KEY, Base64.DEFAULT);
            // The key text is Base64-decoded and read as an X.509 public key on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // With PKCS#1 padding, one block holds at most the key's modulus length minus 11 bytes
            // of UTF-8 input. Longer text makes doFinal throw, and null text throws too; both end
            // in the empty-string return. NO_WRAP keeps the Base64 result on one line.
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.i(TAG, e.toString());
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask gives a value from 0 to 255, so each byte becomes exactly two digits: -1
            // gives "ff" and 10 gives "0a". An MD5 digest thus becomes 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
