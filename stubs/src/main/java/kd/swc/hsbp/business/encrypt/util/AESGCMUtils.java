/*
 * Stand-in for the payroll base module's AES-GCM text encryption. The cipher text is the Base64
 * of IV (12 random bytes) followed by the encrypted UTF-8 text with its 128-bit tag. The key text
 * is used as raw key bytes when it is Base64 of 16 or 32 bytes; any other key text is turned into
 * a 32-byte key by SHA-256 of its UTF-8 bytes. Null in, null out.
 */
package kd.swc.hsbp.business.encrypt.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public final class AESGCMUtils {
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AESGCMUtils() {
    }

    public static String encrypt(String plain, String key) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_BYTES + sealed.length);
            System.arraycopy(sealed, 0, out, IV_BYTES, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    public static String decrypt(String cipherText, String key) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] in = Base64.getDecoder().decode(cipherText.trim());
            if (in.length <= IV_BYTES) {
                throw new GeneralSecurityException("cipher text too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
            byte[] plain = cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    private static SecretKeySpec keySpec(String key) throws GeneralSecurityException {
        byte[] raw = null;
        try {
            raw = Base64.getDecoder().decode(key.trim());
        } catch (IllegalArgumentException e) {
            // not Base64: derived below
        }
        if (raw == null || (raw.length != 16 && raw.length != 32)) {
            raw = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        }
        return new SecretKeySpec(raw, "AES");
    }
}
