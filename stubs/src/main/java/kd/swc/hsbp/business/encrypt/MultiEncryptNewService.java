/*
 * Stand-in for the payroll base module's salary-slip encryption service for one encryption type
 * and level: AES-GCM (AESGCMUtils) with a fixed stand-in key text made from the type and level,
 * which AESGCMUtils turns into a key by SHA-256.
 */
package kd.swc.hsbp.business.encrypt;

import kd.swc.hsbp.business.encrypt.util.AESGCMUtils;

public class MultiEncryptNewService {
    private final String key;

    public MultiEncryptNewService(Object encryptType, Object encryptLevel) {
        this.key = "slip-key:" + encryptType + ":" + encryptLevel;
    }

    public String encrypt(String plain) {
        return AESGCMUtils.encrypt(plain, key);
    }

    public String decrypt(String cipherText) {
        return AESGCMUtils.decrypt(cipherText, key);
    }
}
