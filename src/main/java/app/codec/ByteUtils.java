package app.codec;

/**
 * Класс, содержащий статические методы для работы с байтами и байтовыми массивами
 */
public final class ByteUtils {
	/**
	 * Возвращает байт с позиции, задаваемой сдвигом
	 * @param n Число
	 * @param o Смещение в байтах
	 * @return Байт из числа
	 */
	public static final byte byteAt(final long n, final int o) {
		// With o = 0 this is the lowest byte; for 0x1234 and o = 1 the result is 0x12. A long
		// shift distance is taken modulo 64, so o = 8 acts like o = 0.
		return (byte)(n >> (o * 8));
	}

	/**
	 * Приводит значение байта к целочисленному формату без знака
	 * @param s Исходное число
	 * @return Целочисленное представление беззнакового байта (0 - 255)
	 */
	public static final int toUnsigned(byte s) {
		// (byte)-1 gives 255.
		return s & 0xFF;
	}
}
