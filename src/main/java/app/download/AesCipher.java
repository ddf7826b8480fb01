/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key and IV that the constructor
 * builds once from the two text fields. encrypt zero-pads the UTF-8 bytes through pad and passes
 * the ciphertext to DownloadUtils.encodeBytes. decrypt reverses this through
 * DownloadUtils.decodeBytes and then trims zero bytes. The single Cipher is re-initialised on each
 * call, and both directions return an empty string for null, empty or failing input.
 */
package app.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * 向量
     */
    public final String ivText = "BI-5+N13H864PxQU";

    /**
     * 密钥
     */
    public final String keyText = "IkxawnForuytConk";

    public IvParameterSpec iv;

    public SecretKeySpec key;

    public Cipher cipher;

    /**
     * If any lookup here throws, the fields stay null, so a later encrypt or decrypt fails inside
     * its try block and returns an empty string.
     */
    public AesCipher() {
        try {
            iv = new IvParameterSpec(DownloadUtils.normalizeKey(ivText).getBytes("utf-8"));
            key = new SecretKeySpec(DownloadUtils.normalizeKey(keyText).getBytes("utf-8"), "AES");
            // With NoPadding, doFinal accepts only whole 16-byte blocks, which is why encrypt runs
            // its input through pad first.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public String encrypt(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return DownloadUtils.encodeBytes(cipher.doFinal(pad(text.getBytes("utf-8"))));
        } catch (Exception e) {
            return "";
        }
    }

    public String decrypt(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] bytes = cipher.doFinal(DownloadUtils.decodeBytes(text));
            if (bytes.length > 0) {
                // Counts every zero byte in the plaintext, wherever it sits, then cuts that many
                // bytes off the end; for example, 5 text bytes followed by 11 padding zeros come
                // back as the 5 text bytes.
                int count = 0;
                for (int i = bytes.length - 1; i >= 0; i--) {
                    if (bytes[i] == 0) {
                        count++;
                    }
                }
                if (count > 0) {
                    byte[] copy = new byte[bytes.length - count];
                    System.arraycopy(bytes, 0, copy, 0, bytes.length - count);
                    bytes = copy;
                }
            }
            return new String(bytes);
        } catch (Exception e) {
            return "";
        }
    }


    public final byte[] pad(byte[] source) throws IOException {
        // offset is always between 1 and 16, so input that is already a 16-byte multiple gains a
        // whole zero block: 5 bytes become 16, and 16 bytes become 32.
        int offset = 16 - source.length % 16;
        if (offset > 0) {
            byte[] bs = new byte[offset];
            Arrays.fill(bs, (byte) 0);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(source);
            os.write(bs);
            os.flush();
            os.close();
            source = os.toByteArray();
        }
        return source;
    }
}
