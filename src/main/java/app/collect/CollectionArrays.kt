package app.collect

import java.util.Arrays

private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any>(0)

/**
 * Copies the elements of [collection] into a new array. The array grows while the iterator
 * yields more elements than the reported size and is trimmed when it yields fewer.
 */
fun toArray(collection: Collection<*>): Array<Any?> {
    // Returns the shared empty array when the reported size is zero or the iterator yields
    // nothing.
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            // Sized from the reported count. The loop below grows or trims it if the iterator
            // disagrees.
            var result = arrayOfNulls<Any>(size)
            var index = 0
            while (true) {
                result[index++] = iterator.next()
                if (index >= result.size) {
                    if (!iterator.hasNext())
                        return result
                    // Grows by about half again. ushr reads the sum as unsigned, so 10 becomes 15,
                    // and a sum past Int.MAX_VALUE still halves to a positive size.
                    var newSize = (index * 3 + 1) ushr 1
                    // growth overflowed: fall back to the largest allowed array size
                    if (newSize <= index) {
                        // At the cap there is no larger array to move to.
                        if (index >= 2147483645) throw OutOfMemoryError()
                        newSize = 2147483645
                    }
                    result = Arrays.copyOf(result, newSize)
                }
                else if (!iterator.hasNext()) {
                    // The iterator ended early, so trim to the elements actually read.
                    return Arrays.copyOf(result, index)
                }
            }
        }
    }
    return EMPTY_ARRAY
}

/**
 * Copies the elements of [collection] into [array] when they fit, otherwise into a new array
 * of the same component type.
 */
fun toArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size

    if (size == 0) {
        if (array.size > 0) array[0] = null // terminate if possible
        return array
    }
    val iterator = collection.iterator()
    // A non-zero reported size with an empty iterator is treated like an empty collection.
    if (!iterator.hasNext()) {
        if (array.size > 0) array[0] = null // terminate if possible
        return array
    }
    var index = 0
    var result: Array<Any?> = when {
        // The caller's array is reused when the reported size fits. Otherwise the new array keeps
        // the caller's runtime component type, and copyOf preserves it as it grows.
        size <= array.size -> array
        else -> java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }

    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext())
                return result
            var newSize = (index * 3 + 1) ushr 1
            // growth overflowed: fall back to the largest allowed array size
            if (newSize <= index) {
                if (index >= 2147483645) throw OutOfMemoryError()
                newSize = 2147483645
            }
            result = Arrays.copyOf(result, newSize)
        }
        else if (!iterator.hasNext()) {
            // Only the caller's array gets a null after the last element, and slots beyond it are
            // left as they were. A caller's array filled exactly is returned without one.
            if (result === array) {
                array[index] = null // terminate if possible
                return array
            }
            return Arrays.copyOf(result, index)
        }
    }
}
