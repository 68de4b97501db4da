/*
 * Builds what a fingerprint scan needs: an AES/CBC/PKCS7 key in the Android keystore that requires
 * user authentication, an encrypting cipher over it wrapped in a CryptoObject, and a
 * FingerprintUiHelper that runs the scan. The constructor does this in a fixed order: key, cipher,
 * cipher init, helper. If key generation or cipher init fails, uiHelper stays null and
 * startListening and stopListening do nothing. Every construction generates a key under the same
 * fixed alias.
 */
package com.evrarel.lib_protect;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class FingerPrintLock {

    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private Context context;

    private FingerprintManagerCompat fingerprintManager;
    private FingerprintManagerCompat.CryptoObject cryptoObject;

    public FingerprintUiHelper uiHelper;

    @TargetApi(Build.VERSION_CODES.M)
    public FingerPrintLock(Context context, FingerprintUiHelper.Callback callback) {
        this.context = context;
        fingerprintManager = FingerprintManagerCompat.from(context);

        // Either getter returns null on failure; createKey then throws inside its try and returns
        // false.
        keyGenerator = getKeyGenerator();
        keyStore = getKeyStore();

        if (createKey()) {
            cipher = createCipher(keyStore);
            if (initCipher()) {
                cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
                createUiHelper(callback);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean createKey() {

        try {
            // An AndroidKeyStore instance must be loaded, with a null parameter, before it is
            // used.
            keyStore.load(null);
            // With authentication required, the key can be used only after the user authenticates,
            // which is why the cipher is passed to the scan inside the CryptoObject.
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(
                            "EvraRelFingerPrintLockKey",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build()
            );

            keyGenerator.generateKey();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean initCipher() {
        try {
            keyStore.load(null);
            // The Android keystore takes no key password, hence null.
            SecretKey key = (SecretKey) keyStore.getKey("EvraRelFingerPrintLockKey", null);
            // In encrypt mode CBC picks its own IV, so none is supplied. A null cipher from
            // createCipher fails here and yields false.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void startListening() {
        if (uiHelper != null) uiHelper.authenticate(cryptoObject);
    }

    public void stopListening() {
        if (uiHelper != null) uiHelper.cancelAuthentication();
    }

    /**
     * The keyStore parameter is not used; the cipher comes from the provider transformation string
     * alone.
     */
    public Cipher createCipher(KeyStore keyStore) {
        try {
            return Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {
            return null;
        }
    }

    public KeyStore getKeyStore() {
        try {
            return KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException ee) {
            return null;
        }
    }

    public KeyGenerator getKeyGenerator() {
        try {
            return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (Exception ee) {
            return null;
        }
    }

    /**
     * The helper forwards scan results to the given callback.
     */
    public void createUiHelper(FingerprintUiHelper.Callback callback) {
        uiHelper = (new FingerprintUiHelper.FingerprintUiHelperBuilder(fingerprintManager)).build(context, callback);
        if (!uiHelper.isFingerprintAvailable()) {
        }
    }
}
