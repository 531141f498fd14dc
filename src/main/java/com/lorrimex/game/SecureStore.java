/*
 * Keeps small byte secrets in a private SharedPreferences file, encrypted with AES-GCM under a
 * 256-bit key held in the Android Keystore. Each entry is Base64 of the 12-byte nonce followed by
 * ciphertext and 16-byte tag, and the entry name is bound in as associated data, so a value copied
 * under another name fails to decrypt. All three public methods need a live PrologicActivity for
 * its Context and return false or null without one; a failed read deletes the entry.
 */
package com.lorrimex.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureStore {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "prologic_secure_store_v1";
    private static final String PREFS = "prologic_secure_store";
    private static final String TAG = "PrologicSecureStore";
    /**
     * The nonce length get expects at the start of each stored entry; TAG_BITS / 8 gives the 16
     * tag bytes.
     */
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private SecureStore() {
    }

    public static boolean put(String name, byte[] value) {
        PrologicActivity a = PrologicActivity.instance();
        if (a == null || name == null || value == null) return false;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The key requires randomized encryption, so the Keystore picks the nonce and it is
            // read back with getIV.
            c.init(Cipher.ENCRYPT_MODE, key(a));
            c.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            byte[] nonce = c.getIV();
            byte[] sealed = c.doFinal(value);
            // For a 5-byte value sealed is 21 bytes (5 plus the 16-byte tag), so stored is 33
            // bytes and its Base64 form 44 characters.
            byte[] stored = new byte[nonce.length + sealed.length];
            System.arraycopy(nonce, 0, stored, 0, nonce.length);
            System.arraycopy(sealed, 0, stored, nonce.length, sealed.length);
            // commit writes synchronously, so the boolean reports whether the entry was saved.
            return prefs(a).edit()
                    .putString(name, Base64.encodeToString(stored, Base64.NO_WRAP))
                    .commit();
        } catch (Exception e) {
            // Only the exception class is logged, keeping names and values out of the log.
            Log.e(TAG, "put failed: " + e.getClass().getSimpleName());
            return false;
        }
    }

    public static byte[] get(String name) {
        PrologicActivity a = PrologicActivity.instance();
        if (a == null || name == null) return null;
        String encoded = prefs(a).getString(name, null);
        if (encoded == null) return null;
        try {
            byte[] stored = Base64.decode(encoded, Base64.NO_WRAP);
            // 28 bytes is the smallest valid entry, an empty value's nonce plus tag; anything
            // shorter returns null before the key is loaded.
            if (stored.length < IV_BYTES + TAG_BITS / 8) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(a),
                    new GCMParameterSpec(TAG_BITS, stored, 0, IV_BYTES));
            c.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            return c.doFinal(Arrays.copyOfRange(stored, IV_BYTES, stored.length));
        } catch (Exception e) {
            Log.w(TAG, "get failed, entry dropped: " + e.getClass().getSimpleName());
            // Any failure here, including a failed tag check, removes the entry, so later reads
            // return null without trying it again.
            prefs(a).edit().remove(name).apply();
            return null;
        }
    }

    public static boolean remove(String name) {
        PrologicActivity a = PrologicActivity.instance();
        if (a == null || name == null) return false;
        return prefs(a).edit().remove(name).commit();
    }

    /**
     * synchronized so two first-time callers cannot both find no key and each generate one under
     * the same alias.
     */
    private static synchronized SecretKey key(Context context)
            throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException {
        KeyStore store = KeyStore.getInstance(KEYSTORE);
        // The Android Keystore must be loaded with a null parameter before its entries can be
        // read.
        store.load(null);
        KeyStore.Entry entry = store.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry)
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        boolean strongBox = context.getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_STRONGBOX_KEYSTORE);
        try {
            return generate(strongBox);
        } catch (StrongBoxUnavailableException unavailable) {
            return generate(false);
        }
    }

    private static SecretKey generate(boolean strongBox)
            throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true);
        if (strongBox)
            b.setIsStrongBoxBacked(true);
        KeyGenerator g = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        g.init(b.build());
        return g.generateKey();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
