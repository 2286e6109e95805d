// Stands in for NativeEnvelope of the maker's native crypto library, which can't be had: envelope
// encryption through java.security/javax.crypto. One random AES-256 session key per message, encrypted
// with RSA/OAEP for each recipient key (X.509 DER); each data item is encrypted on its own with
// AES/GCM under that key as a 12-byte IV followed by the ciphertext.
package com.evronex;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NativeEnvelope {
    private static final String RSA = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final String AES = "AES/GCM/NoPadding";
    private static final int IV_SIZE = 12;

    public static KeyPair generateRSAKey(byte[] randomSeed, int bits) {
        try {
            SecureRandom random = new SecureRandom();
            random.setSeed(randomSeed);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits, random);
            java.security.KeyPair pair = generator.generateKeyPair();
            KeyPair result = new KeyPair();
            result.setPublicKey(pair.getPublic().getEncoded());
            result.setPrivateKey(pair.getPrivate().getEncoded());
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static EnvelopeMessage encrypt(EnvelopeMessage plain) {
        try {
            SecureRandom random = new SecureRandom();
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256, random);
            SecretKey sessionKey = keyGenerator.generateKey();

            byte[][] keys = new byte[plain.getKeys().length][];
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            for (int i = 0; i < keys.length; i++) {
                Cipher rsa = Cipher.getInstance(RSA);
                rsa.init(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(plain.getKeys()[i])), random);
                keys[i] = rsa.doFinal(sessionKey.getEncoded());
            }

            byte[][] data = new byte[plain.getData().length][];
            for (int j = 0; j < data.length; j++) {
                byte[] iv = new byte[IV_SIZE];
                random.nextBytes(iv);
                Cipher aes = Cipher.getInstance(AES);
                aes.init(Cipher.ENCRYPT_MODE, sessionKey, new GCMParameterSpec(128, iv));
                byte[] sealed = aes.doFinal(plain.getData()[j]);
                data[j] = new byte[IV_SIZE + sealed.length];
                System.arraycopy(iv, 0, data[j], 0, IV_SIZE);
                System.arraycopy(sealed, 0, data[j], IV_SIZE, sealed.length);
            }

            EnvelopeMessage cipher = new EnvelopeMessage();
            cipher.setKeys(keys);
            cipher.setData(data);
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Gives the plain bytes, or null when the key or data don't fit.
    public static byte[] decrypt(byte[] privateKey, byte[] encryptedSessionKey, byte[] cipherData) {
        try {
            Cipher rsa = Cipher.getInstance(RSA);
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            SecretKey sessionKey = new SecretKeySpec(rsa.doFinal(encryptedSessionKey), "AES");
            Cipher aes = Cipher.getInstance(AES);
            aes.init(Cipher.DECRYPT_MODE, sessionKey, new GCMParameterSpec(128, cipherData, 0, IV_SIZE));
            return aes.doFinal(cipherData, IV_SIZE, cipherData.length - IV_SIZE);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    public static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
