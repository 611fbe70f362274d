/*
 * Encrypts or decrypts one file into another with AES in CBC mode, using a key derived from a
 * password. The constructor fixes the source, target, password and level. encryption() and
 * decryption() each build the cipher the same way, choosing key derivation, salt and IV by level,
 * then stream the file through a CipherOutputStream or CipherInputStream in 4096-byte chunks.
 * Level 1 stores a random IV and salt ahead of the ciphertext, while other levels use constants,
 * so both sides must be built with the same level and password. Each method returns 0 on success,
 * 3 when an exception message contains ENOSPC, and 2 for any other failure.
 */
package com.sec.android.Kies;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class KiesEncryptionHelper {
    private final String TAG = "KiesEncryptionHelper";
    
    /**
     * Key derivation name for every level other than 1; both methods pick it by the same test, so
     * a file only decrypts under the level it was encrypted with.
     */
    private final String PBE_ALGORIGHTM = "PBEWithSHA256And256BitAES-CBC-BC";
    /**
     * Key derivation for level 1, applied to a fresh random salt for each encrypted file.
     */
    private final String PBKDF2_ALGORIGHTM = "PBKDF2WithHmacSHA1";
    private final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * Iteration count and derived key length in bits, both passed to PBEKeySpec; with PBKDF2 a
     * length of 256 yields a 32-byte AES key.
     */
    private final int NUM_OF_ITERATIONS = 1000;
    private final int KEY_SIZE = 256;
    
    private String mSourcePath = null;
    private String mTargetPath = null;
    private String mPassword = null;
    /**
     * A value of 1 selects PBKDF2 with a random salt and IV; any other value selects the scheme
     * with constant salt and IV.
     */
    private int mEncryptionLevel;
    
    /**
     * Only stores its arguments; nothing is checked or opened until encryption() or decryption()
     * runs, and each run opens its own streams.
     */
    public KiesEncryptionHelper(String sourcePath, String targetPath, String password, int securityLevel) {
        mSourcePath = sourcePath;
        mTargetPath = targetPath;
        mPassword = password;
        mEncryptionLevel = securityLevel;
    }
        
    /**
     * Stretches mPassword with the given salt through NUM_OF_ITERATIONS rounds of the named
     * factory and rewraps the encoded result as an AES key. The same password, salt and algorithm
     * therefore give the same key, which is what lets decryption() rebuild the key from the salt
     * it reads back.
     */
    private SecretKeySpec generateSecretKey(byte[] salt, String algorithm) {
        SecretKey key = null;
        char[] chars = mPassword.toCharArray();
        
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            PBEKeySpec keySpec = new PBEKeySpec(chars, salt, NUM_OF_ITERATIONS, KEY_SIZE);
            key = keyFactory.generateSecret(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        
        return new SecretKeySpec(key.getEncoded(), "AES");
    }
    
    /**
     * Returns 16 fresh random bytes; decryption() reads back exactly 16 salt bytes, so this length
     * and that one must change together.
     */
    private byte[] generateEncryptSalt() {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        
        return salt;
    }

    /**
     * Writes the encrypted form of mSourcePath to mTargetPath, creating or truncating the target.
     * The level 1 layout is the IV (one AES block, 16 bytes), then the 16-byte salt, then the
     * ciphertext. For example, a 100-byte source pads to 112 bytes of ciphertext, giving a
     * 144-byte file.
     */
    public int encryption() {
        KiesLog.d(TAG, "encryption() :: lv " + mEncryptionLevel);
        int retErr = 0;
        InputStream fis = null;
        CipherOutputStream cos = null;
        FileOutputStream fos = null;
        
        byte[] iv;
        byte[] salt;
        
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            String algorithm;
            SecureRandom random = null;
            
            if (mEncryptionLevel == 1) {
                algorithm = PBKDF2_ALGORIGHTM;
                salt = generateEncryptSalt();
                // CBC needs an IV exactly one cipher block long; getBlockSize() gives 16 for AES.
                iv = new byte[cipher.getBlockSize()];
                random = new SecureRandom(); 
                random.nextBytes(iv);
                
            } else {
                algorithm = PBE_ALGORIGHTM;
                // Must match the salt and IV in decryption() byte for byte, since nothing about
                // them is stored in the output at this level.
                salt = "ababababababababagababababa".getBytes();
                iv = "1234567890abcdef".getBytes();
            }
            
            // The key and cipher are set up before any file is opened, so a failure at this stage
            // leaves the target untouched.
            SecretKeySpec secretKey = generateSecretKey(salt, algorithm);
            AlgorithmParameterSpec spec = new IvParameterSpec(iv);
            
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);
              
            fis = new FileInputStream(mSourcePath);
            fos = new FileOutputStream(mTargetPath);
            
            KiesLog.d(TAG, "SourcePath -> " + mSourcePath);
            KiesLog.d(TAG, "TargetPath -> " + mTargetPath);
            
            // Level 1 output starts with the plain IV and salt, read back by decryption()
            if (mEncryptionLevel == 1) {
                fos.write(iv);
                fos.write(salt);
            }
            
            // The stream is wrapped only after the header is written, so the IV and salt stay
            // unencrypted at the front.
            cos = new CipherOutputStream(fos, cipher);
            byte[] block = new byte[4096];
            
            int readcount = 0;
            
            // Reads up to 4096 bytes per pass and writes only readcount bytes, so a short last
            // read adds no stray bytes; the cipher holds back partial blocks until close.
            while (true) {
                readcount = fis.read(block, 0, 4096);
                
                if (readcount == -1) {
                    break;
                }
                
                cos.write(block, 0, readcount);
            }
        } catch (Exception e) {
            // Out-of-space errors are told apart only by the message text; every other exception
            // maps to 2.
            if (e.getMessage().contains("ENOSPC")) {
                retErr = 3;
            } else {
                retErr = 2;
            }
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                
                if (cos != null) {
                    // Closing the cipher stream emits the final padded block. A failure here or in
                    // any other close sets the result to 2, even after a successful copy.
                    cos.close();
                }
                
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                retErr = 2;
                e.printStackTrace();
            }    
        }
        
        KiesLog.i(TAG, "encryption result = " + retErr);
        
        return retErr;
    }
    
    /**
     * Reverses encryption(): at level 1 it consumes the 16-byte IV and the 16-byte salt from the
     * front of the source before decrypting the rest. The password, level and file must all match
     * those used to encrypt. The target is opened first, so it is created or truncated even if the
     * source cannot be opened.
     */
    public int decryption() {
        KiesLog.d(TAG, "decryption() :: lv " + mEncryptionLevel);
        int retErr = 0;
        byte[] iv;
        byte[] salt;
        
        FileOutputStream fos = null;
        InputStream fis = null;
        CipherInputStream cis = null;
         
        try {
            fos = new FileOutputStream(mTargetPath);
            
            fis = new FileInputStream(mSourcePath);
            
            KiesLog.d(TAG, "SourcePath -> " + mSourcePath);
            KiesLog.d(TAG, "TargetPath -> " + mTargetPath);
            
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            
            String algorithm;
            
            if (mEncryptionLevel == 1) {
                algorithm = PBKDF2_ALGORIGHTM;
                iv = new byte[cipher.getBlockSize()];
                // The stream position after these two reads is where the ciphertext starts, and
                // CipherInputStream continues from there.
                fis.read(iv);
                
                salt = new byte[16];
                fis.read(salt); 
            } else {
                algorithm = PBE_ALGORIGHTM;
                salt = "ababababababababagababababa".getBytes();
                iv = "1234567890abcdef".getBytes();
            }
            
            SecretKeySpec secretKey = generateSecretKey(salt, algorithm);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            
            cis = new CipherInputStream(fis, cipher);
            byte[] data = new byte[4096];
            int readcount = 0;
            
            while (true) {                
                // Plain output can lag the ciphertext by one block because padding is stripped
                // only at end of stream; -1 comes after that final block is handled.
                readcount = cis.read(data, 0, 4096);
                
                if (readcount == -1) {
                    break;
                }
                fos.write(data, 0, readcount);
            }
        } catch (Exception e) {
            // Uses the same code mapping as encryption(): 3 when the message contains ENOSPC,
            // otherwise 2.
            if (e.getMessage().contains("ENOSPC")) {
                retErr = 3;
            } else {
                retErr = 2;
            }
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }

                if (fis != null) {
                    fis.close();
                }
                
                if (cis != null) {
                    cis.close();
                }
            } catch (Exception e) {
                retErr = 2;
                e.printStackTrace();
            }
        }
        
        KiesLog.i(TAG, "decryption result = " + retErr);
        
        return retErr;
    }

}
