package app.codec;

/**
 * CRC-16 checksums of the panel frames.
 */
public final class Crc {

    private Crc() { }

    /**
     * The standard CRC-16 (ARC): polynomial 0x8005, reflected (0xA001), initial value 0, no final
     * XOR.
     */
    public static final class Standard {

        private Standard() { }

        public static short checksum(byte[] data) {
            return checksum(data, 0, data.length - 1);
        }

        /**
         * @param start index of the first byte
         * @param end index of the last byte (inclusive)
         */
        public static short checksum(byte[] data, int start, int end) {
            int crc = 0;
            for (int i = start; i <= end; i++) {
                crc ^= data[i] & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
                }
            }
            return (short) crc;
        }
    }
}
