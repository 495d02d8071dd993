/*
 * Callback interface that reports either a single changed index or a changed range, given as a
 * start and a count.
 */
package app.ref;

public interface IndexListener {
    void onIndexChanged(int index);
    void onRangeChanged(int start, int count);
}
