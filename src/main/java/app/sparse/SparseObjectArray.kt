/*
 * Maps int keys to objects using a keys array sorted ascending over its first size_ slots and a
 * values array aligned by index. Lookups and put use ArrayBinarySearch over those slots, and put
 * shifts the tail to insert; append skips the search when the key exceeds the last one.
 */
package app.sparse

import app.search.ArrayBinarySearch

/**
 * Sparse integer-to-object map backed by two parallel arrays sorted by key.
 * Keys stored in an IntArray for fast search; values in an Array with sentinel values.
 */
class SparseObjectArray : Cloneable {
    @JvmField
    var keys: IntArray = run {
        // default capacity of 10 entries (40 bytes), rounded up to the next allocation size
        var targetBytes = 10 * 4
        var computedCapacityBytes = 0
        // Picks the smallest power of two from 16 upward whose size minus the header fits the
        // target: for 40 bytes, 16-12=4 and 32-12=20 are too small and 64-12=52 fits, giving 13
        // slots.
        for (i in 4..31) {
            val cap = (1 shl i) - HEADER_SIZE_BYTES
            if (targetBytes <= cap) {
                computedCapacityBytes = cap
                break
            }
        }
        if (computedCapacityBytes == 0) {
            computedCapacityBytes = targetBytes
        }
        val initialCapacity = computedCapacityBytes / 4
        IntArray(initialCapacity)
    }

    @JvmField
    var values: Array<Any?> = Array(keys.size) { null }

    @JvmField
    var size_: Int = 0

    fun get(key: Int): Any? {
        val i = ArrayBinarySearch.binarySearch(keys, size_, key)
        if (i >= 0) {
            val v = values[i]
            // A slot holding the DELETED sentinel is reported as absent, the same as a missing
            // key.
            if (v !== Sentinels.DELETED) return v
        }
        return null
    }

    fun append(key: Int, value: Any?) {
        // A key not above the last one would break the sort order, so it goes through put.
        if (size_ != 0 && key <= keys[size_ - 1]) {
            put(key, value)
            return
        }
        if (size_ >= keys.size) {
            // With 13 full slots the target is 56 bytes; 52 is too small and 128-12=116 fits, so
            // both arrays grow to 29.
            var targetBytes = size_ * 4 + 4
            var computedCapacityBytes = 0
            for (i in 4..31) {
                val cap = (1 shl i) - HEADER_SIZE_BYTES
                if (targetBytes <= cap) {
                    computedCapacityBytes = cap
                    break
                }
            }
            if (computedCapacityBytes == 0) {
                computedCapacityBytes = targetBytes
            }
            val newCapacity = computedCapacityBytes / 4
            keys = keys.copyOf(newCapacity)
            values = values.copyOf(newCapacity)
        }
        keys[size_] = key
        values[size_] = value
        size_++
    }

    fun put(key: Int, value: Any?) {
        val i = ArrayBinarySearch.binarySearch(keys, size_, key)
        if (i >= 0) {
            values[i] = value
            return
        }
        // A negative search result is decoded as the bitwise complement of the insertion point.
        val index = i.inv()
        // A deleted slot at the insertion point is reused in place, since the new key sorts into
        // it.
        if (index < size_ && values[index] === Sentinels.DELETED) {
            keys[index] = key
            values[index] = value
            return
        }
        if (size_ >= keys.size) {
            var targetBytes = (size_ + 1) * 4
            var computedCapacityBytes = 0
            for (j in 4..31) {
                val cap = (1 shl j) - HEADER_SIZE_BYTES
                if (targetBytes <= cap) {
                    computedCapacityBytes = cap
                    break
                }
            }
            if (computedCapacityBytes == 0) {
                computedCapacityBytes = targetBytes
            }
            val newCapacity = computedCapacityBytes / 4
            keys = keys.copyOf(newCapacity)
            values = values.copyOf(newCapacity)
        }
        if (size_ - index != 0) {
            // move tail
            keys.copyInto(keys, destinationOffset = index + 1, startIndex = index, endIndex = size_)
            values.copyInto(values, destinationOffset = index + 1, startIndex = index, endIndex = size_)
        }
        keys[index] = key
        values[index] = value
        size_++
    }

    fun valueAt(index: Int): Any? {
        if (index >= values.size) throw ArrayIndexOutOfBoundsException()
        return values[index]
    }

    public override fun clone(): Any {
        val smap = super.clone() as SparseObjectArray
        // The arrays are cloned so the copy can be mutated without affecting the original; stored
        // values themselves are shared.
        smap.keys = keys.clone()
        smap.values = values.clone()
        return smap
    }

    override fun toString(): String {
        if (size_ <= 0) return "{}"
        val sb = StringBuilder(size_ * 28)
        sb.append('{')
        for (i in 0 until size_) {
            if (i > 0) sb.append(", ")
            val key = keys[i]
            sb.append(key)
            sb.append('=')
            val value: Any? = valueAt(i)
            // A map that contains itself is printed as a marker instead of recursing forever.
            if (value !== this) sb.append(value) else sb.append("(this Map)")
        }
        sb.append('}')
        return sb.toString()
    }

    companion object {
        private const val HEADER_SIZE_BYTES = 12
    }
}
