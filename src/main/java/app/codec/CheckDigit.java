package app.codec;

/**
 * Check digits of the access codes.
 */
public final class CheckDigit {

    private CheckDigit() { }

    /**
     * The Dallas/Maxim CRC-8: polynomial 0x31, reflected (0x8C), initial value 0.
     */
    public static final class Dallas {

        private Dallas() { }

        /**
         * @param start index of the first byte
         * @param end index of the last byte (inclusive)
         */
        public static byte compute(byte[] data, int start, int end) {
            int crc = 0;
            for (int i = start; i <= end; i++) {
                crc ^= data[i] & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
                }
            }
            return (byte) crc;
        }
    }
}
