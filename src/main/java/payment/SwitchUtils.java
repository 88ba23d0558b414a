/*
 * Stateless static helpers in a class that cannot be instantiated: a null-or-empty text test, an
 * active-network check, and decryption of Base64 AES text.
 */
package payment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SwitchUtils {
    private SwitchUtils() {
    }

    public static boolean isNotEmpty(String text) {
        // Whitespace counts as text, so " " gives true.
        return text != null && !text.isEmpty();
    }

    @SuppressWarnings("deprecation")
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service or no active network gives false, and so does a network that is still
        // connecting.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Reads what the payment server encrypted: AES keyed by the SHA-256 of key, as Base64 text. */
    public static String decrypt(String data, String key) throws GeneralSecurityException {
        // SHA-256 always gives 32 bytes, so any key length yields an AES-256 key; ECB takes no IV.
        // Bad Base64 throws IllegalArgumentException, which is outside the declared exception.
        byte[] secret = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"));
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
