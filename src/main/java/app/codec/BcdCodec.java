package app.codec;

/**
 * Packed BCD: two decimal digits per byte, the higher digit in the high nibble, most significant
 * byte first.
 */
public class BcdCodec {

    private static final char[] HEX_DIGITS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Считает количество десятичных цифр в числе
     * @param n Число
     * @return Количество цифр
     */
    private static int countDigits(long n) {
        // Zero has no digits here, so writeBcd writes nothing for it.
        int c = 0;
        while (n != 0) {
            c++;
            n /= 10;
        }
        return c;
    }

    /**
     * Разворачивает байты BCD в число long.
     * @param b Исходные байты
     * @param s Индекс первого байта
     * @param e Индекс последнего байта (включительно)
     * @return Полученное целое число
     */
    private static long unpackBcd(byte[] b, int s, int e) {
        long n = 0;
        int pow = 1;
        // Walks back from the last byte, and each byte is worth 100 times the one after it. Bytes
        // 0x12 0x34 give 34 + 12 * 100 = 1234.
        for (int i = e; i >= s; i--, pow *= 100) {
            int m = ((((b[i] & 0xF0) >>> 4) * 10) + (b[i] & 0x0F)) & 255;
            n += m * pow;
        }
        return n;
    }

    /**
     * Переводит массив байтов в текстовое шестнадцатиричное представление.
     * @param b Исходный массив байтов
     * @return Строка, содержащая шестнадцатиричные цифры
     */
    public static String toHexString(byte[] b) {
        char[] ch = new char[b.length*2];
        for (int i = 0, p = 0; i < b.length; i++) {
            // The mask keeps a negative byte from giving a negative index. 0xA5 becomes "a5".
            ch[p++] = HEX_DIGITS[(b[i] & 0xFF) >> 4];
            ch[p++] = HEX_DIGITS[b[i] & 0x0F];
        }
        return String.valueOf(ch);
    }


    /**
     * Читает из байтов короткое целое, используя BCD-кодировку.
     * @param b Исходные байты
     * @param s Индекс стартового BCD-байта
     * @return Полученное короткое число
     */
    public static short readShort(byte[] b, int s) {
        // Reads two bytes from s, or only one when s is the last index. Bytes 0x12 0x34 give 1234.
        int e = b.length-s > 1 ? s+1 : b.length-1;
        return (short)unpackBcd(b, s, e);
    }

    /**
     * Кодирует десятичное число в BCD, пишет его в байтовый массив.
     * @param n Число
     * @param b Целевой набор байтов
     */
    public static void writeBcd(long n, byte[] b) {
        writeBcd(n, b, 0);
    }

    /**
     * Кодирует десятичное число в BCD.
     * @param n Число
     * @param b Целевой набор байтов
     * @param off Сдвиг позиции записи
     */
    public static void writeBcd(long n, byte[] b, int off) {
        boolean odd = false;  // Нечётное ли количество цифр
        int c = countDigits(n);  // Количество цифр числа, с которым происходит работа
        int lc = c;

        // Округляем количество полубайтов до чётного
        if (c % 2 != 0) {
            c++;
            odd = true;
        }

        // Digits are taken from the least significant one, low nibble first, so the bytes come out
        // in reverse order.
        for (int j = 0; j < lc; j++, n /= 10) {
            // Получаем очередную десятичную цифру
            byte digit = (byte)(n % 10);

            // При нечётном количестве цифр старшая цифра занимает отдельный байт
            if (j == lc-1 && odd) {
                b[j/2+off] = digit;
                continue;
            }

            // Если полубайт чётный, записываем его как младший разряд
            if (j % 2 == 0) {
                b[j/2+off] = digit;
                continue;
            }

            // В противном случае он является старшим разрядом
            b[j/2+off] |= (digit << 4);
        }

        // Переворачиваем порядок записанных байтов
        byte t;
        // Only the c/2 bytes just written are swapped. For 12345, 45 23 01 becomes 01 23 45 and
        // the middle byte stays.
        for (int i = 0; i < c / 4; i++) {
            t = b[i+off];
            b[i+off] = b[c/2-i-1+off];
            b[c/2-i-1+off] = t;
        }
    }

    /**
     * Записать число в целевой массив байтов
     * @param n Текстовая строка с записью целого числа
     * @param b Массив байтов, в которые необходимо записать BCD-представление числа
     */
    public static void writeBcd(final String n, byte[] b) {
        // Long.parseLong throws NumberFormatException for text that is not a whole number.
        if (b.length < (n.length() + 1) / 2) {
            throw new IllegalArgumentException();
        }

        // Leading zeros keep their bytes: "0012" gives 00 12.
        long number = Long.parseLong(n);
        writeBcd(number, b, (n.length() - countDigits(number)) / 2);
    }

    /**
     * Трансформирует число в BCD-массив байтов определённой длины
     * @param n Число
     * @param len Длина целевого массива в десятичных цифрах
     * @return Массив байтов, содержащих BCD-кодировку
     */
    public static byte[] toBcdBytes(long n, int len) {
        int c = countDigits(n);
        // Free digit places go in front, so the number sits at the end. For n = 123, len = 6: off
        // = 3, rounded down to 2, one zero byte, result 00 01 23. An odd len gets its extra place in
        // front too: n = 12, len = 5 gives 00 00 12.
        int off = len - c;
        if (off < 0) {
            throw new IllegalArgumentException();
        }
        off += len % 2;

        // Округляем смещение вниз до чётного
        if (off % 2 != 0) {
            off--;
        }

        off /= 2;

        // Должно получиться чётное число
        if (len % 2 != 0) {
            len++;
        }

        byte[] b = new byte[len/2];
        writeBcd(n, b, off);

        return b;
    }

}
