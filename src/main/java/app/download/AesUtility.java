package app.download;

import android.util.Base64;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5 decryption of setting values sent as "base64(iv):base64(data)", with the key the
 * server gave (setting "aes_key", base64). A value not in that form, or with no key, is returned
 * as it is.
 */
public class AesUtility {
    private final byte[] key;

    public AesUtility() {
        String k = DbUtils2.getAppContext() == null ? "" : DbUtils2.getSettings(DbUtils2.getAppContext()).getString("aes_key", "");
        this.key = k == null || k.isEmpty() ? null : Base64.decode(k, Base64.NO_WRAP);
    }

    public AesUtility(byte[] key) {
        this.key = key;
    }

    public String decrypt(String value) {
        if (value == null || key == null || value.indexOf(':') < 0) {
            return value;
        }
        try {
            String[] parts = value.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return value;
        }
    }
}
