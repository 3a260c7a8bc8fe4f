package app.codec;

/**
 * The cipher of the panel frames: a stream cipher (RC4) keyed with the panel's access code, so a
 * frame keeps its length. Decryption is the same operation as encryption.
 */
public final class Encryption {

    private Encryption() { }

    /**
     * The 6 bytes of an access code.
     */
    public static final class Key {
        private final byte[] bytes;

        public Key(byte[] bytes) {
            this.bytes = bytes.clone();
        }
    }

    public static byte[] encrypt(Key key, byte[] data) {
        // Key scheduling
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key.bytes[i % key.bytes.length] & 0xFF)) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        // The key stream is XORed over the data
        byte[] result = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            result[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return result;
    }

    public static byte[] decrypt(Key key, byte[] data) {
        return encrypt(key, data);
    }
}
