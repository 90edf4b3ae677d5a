// Part of the replacement server (stand-in for the Elbebex driver app's backend): the wire cipher
// shared with the app's EncryptionUtils (AES/CBC/PKCS5Padding, fixed key and IV, Base64 text).
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Codec {
    static final byte[] KEY = "ElbeBexWireKey16".getBytes(StandardCharsets.US_ASCII);
    static final byte[] IV = "ElbeBexWireIv016".getBytes(StandardCharsets.US_ASCII);

    private Codec() {}

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return c;
    }

    /** UTF-8 text -> Base64 (standard alphabet, padded, no line breaks). */
    public static String encrypt(String plain) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 -> UTF-8 text. Tolerates CR/LF/tabs, spaces that stood for '+', URL-safe letters and missing padding. */
    public static String decrypt(String text) {
        if (text == null) throw new IllegalArgumentException("no ciphertext");
        StringBuilder b = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if (ch == ' ') b.append('+');
            else if (ch == '-') b.append('+');
            else if (ch == '_') b.append('/');
            else if (ch != '\r' && ch != '\n' && ch != '\t') b.append(ch);
        }
        while (b.length() % 4 != 0) b.append('=');
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(b.toString())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot decrypt: " + e.getMessage(), e);
        }
    }
}
