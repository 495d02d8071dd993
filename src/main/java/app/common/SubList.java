/*
 * Window of length elements starting offset positions into a parent ReadOnlyList, sharing the
 * parent's backing array instead of copying it. Positions are checked against the window length
 * and shifted by offset before the call is delegated to the parent.
 */
package app.common;

public final class SubList extends ReadOnlyList {
    public final transient int length;
    public final ReadOnlyList parent;
    public final transient int offset;

    public SubList(ReadOnlyList parent, int offset, int length) {
        super();
        this.parent = parent;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Adding the offset to the parent's start gives absolute positions in the shared array; with
     * parent start 2, offset 3 and length 4, the window spans 5 to 9.
     */
    @Override
    public final int arrayEnd() {
        return this.parent.arrayStart() + this.offset + this.length;
    }

    @Override
    public final int arrayStart() {
        return this.parent.arrayStart() + this.offset;
    }

    @Override
    public final Object[] backingArray() {
        return this.parent.backingArray();
    }

    /**
     * Slices the parent directly rather than wrapping this window; fromIndex 1 and toIndex 3 with
     * offset 5 ask the parent for 6 to 8.
     */
    @Override
    public final ReadOnlyList subList(int fromIndex, int toIndex) {
        Checks.checkRange(fromIndex, toIndex, this.length);
        int start = this.offset;
        return this.parent.subList(fromIndex + start, toIndex + start);
    }

    @Override
    public final Object get(int position) {
        // Checks against this window's length, so an index past the window fails even when the
        // parent has that element.
        Checks.checkIndex(position, this.length);
        int parentPosition = position + this.offset;
        ReadOnlyList parent = this.parent;
        return parent.get(parentPosition);
    }

    @Override
    public final int size() {
        return this.length;
    }
}
