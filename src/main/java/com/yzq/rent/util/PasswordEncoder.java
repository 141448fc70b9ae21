/*
 * Hashes a password to lowercase hex SHA-256 over its UTF-8 bytes, always 64 characters long.
 */
package com.yzq.rent.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码摘要：提交前把明文密码换成其 SHA-256 的十六进制小写文本
 */
public class PasswordEncoder {

    public static String encode(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0 to 255, so %02x always writes two
                // digits; byte -1 becomes ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
