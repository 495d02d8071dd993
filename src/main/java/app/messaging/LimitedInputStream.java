/*
 * Wraps a stream so that at most 1,048,577 bytes (2^20 + 1) can be read or skipped through it. All
 * read and skip paths clamp the request and subtract what the underlying stream really delivered.
 * mark and reset save and restore that count along with the position.
 */
package app.messaging;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream {
    /**
     * Bytes still allowed; once it reaches 0, every read reports end of stream.
     */
    public long remaining;
    /**
     * -1 means mark has not been called.
     */
    public long markedLimit;

    public LimitedInputStream(final InputStream inputStream) {
        super(inputStream);
        this.remaining = 1048577L;
        this.markedLimit = -1L;
    }

    @Override
    public final int available() throws IOException {
        // The cast cannot overflow, because the minimum is never larger than the int from
        // super.available().
        return (int)Math.min(super.available(), this.remaining);
    }

    @Override
    public final synchronized void mark(final int n) {
        super.mark(n);
        // Saving the budget lets reset give back the bytes read after the mark.
        this.markedLimit = this.remaining;
    }

    @Override
    public final int read() throws IOException {
        if (this.remaining == 0L) {
            return -1;
        }
        final int read = super.read();
        if (read != -1) {
            --this.remaining;
        }
        return read;
    }

    @Override
    public final synchronized void reset() throws IOException {
        if (!super.markSupported()) {
            throw new IOException("Mark not supported");
        }
        if (this.markedLimit == -1L) {
            throw new IOException("Mark not set");
        }
        super.reset();
        // Re-read bytes count against the limit again, for example remaining 500 at mark, 300
        // after reading, then 500 after reset.
        this.remaining = this.markedLimit;
    }

    @Override
    public final long skip(final long n) throws IOException {
        final long min = Math.min(n, this.remaining);
        final long skip = super.skip(min);
        this.remaining -= skip;
        return skip;
    }

    @Override
    public final int read(final byte[] b, final int off, final int n) throws IOException {
        if (this.remaining == 0L) {
            return -1;
        }
        final long remaining = this.remaining;
        // For example, a request for 8192 bytes with remaining 100 asks the source for only 100.
        final int n2 = (int)Math.min(n, remaining);
        final int read = super.read(b, off, n2);
        // End of stream leaves the budget untouched.
        if (read != -1) {
            this.remaining -= read;
        }
        return read;
    }
}
