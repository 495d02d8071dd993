/*
 * Wraps one object so get() can hand it out and test() can match other values against it by
 * ValueEquality rather than by identity; obtain() builds the wrapped object as an accessibility
 * collection item.
 */
package app.common;

import android.view.accessibility.AccessibilityNodeInfo;

import check.ValueEquality;

import events.EventSource;

import predicate.ValuePredicate;

public final class CollectionItem implements ValuePredicate, EventSource {

    public final Object node;

    public CollectionItem(Object node) {
        this.node = node;
    }

    public static CollectionItem obtain(boolean selected, int rowIndex, int rowSpan, int columnIndex, int columnSpan) {
        // Row and column spans pass straight through, the heading flag is always false, and
        // selected goes in as the last argument.
        return new CollectionItem(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected));
    }

    @Override
    public Object get() {
        return this.node;
    }

    @Override
    public boolean test(Object obj) {
        return ValueEquality.areEqual(obj, this.node);
    }
}
