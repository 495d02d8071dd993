/*
 * Read-only two-way cursor over a ReadOnlyList whose index sits between elements. next() reads at
 * the index and then advances, while previous() steps back and then reads; add and set always
 * throw. The size is read once at construction, so the bounds come from that snapshot rather than
 * the live list.
 */
package app.common;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class IndexedListIterator extends ChromeWebView implements ListIterator {
    /**
     * Cursor position from 0 to size inclusive; nextIndex() returns it and previousIndex() returns
     * it minus one.
     */
    public int index;
    public final ReadOnlyList list;
    public final int size;

    /**
     * The start index may equal size, which puts the cursor after the last element; for size 3,
     * index 3 is accepted and 4 throws.
     */
    public IndexedListIterator(ReadOnlyList list, int index) {
        super();
        int size = list.size();
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(Checks.outOfBoundsMessage(index, "index", size));
        }
        this.size = size;
        this.index = index;
        this.list = list;
    }

    public final Object elementAt(int position) {
        ReadOnlyList list = this.list;
        return list.get(position);
    }

    @Override
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.size;
    }

    @Override
    public final boolean hasPrevious() {
        return this.index > 0;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int position = this.index;
        this.index++;
        return elementAt(position);
    }

    @Override
    public final int nextIndex() {
        return this.index;
    }

    /**
     * Decrements first, so from index 2 previous() returns element 1 and leaves index 1; a
     * following next() returns that same element.
     */
    @Override
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        int position = this.index - 1;
        this.index = position;
        return elementAt(position);
    }

    @Override
    public final int previousIndex() {
        return this.index - 1;
    }

    @Override
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
