/*
 * Wraps an OkHttp request body so a listener sees a running byte count and status while the body
 * is written. writeTo routes the delegate's output through a forwarding sink. Each chunk reports
 * UPLOADING, and a cancel() from another thread makes the next chunk throw. Closing reports
 * CANCELLED or, after a complete write, DONE, at most once.
 */
package com.syredor.jmap.api

import com.syredor.jmap.api.ProgressRequestBody.ProgressListener.Status
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

class ProgressRequestBody(private val delegate: RequestBody, private val progressListener: ProgressListener) : RequestBody() {
    interface ProgressListener {
        enum class Status {
            IDLE,
            UPLOADING,
            DONE,
            CANCELLED
        }

        fun update(bytesWritten: Long, contentLength: Long, status: Status)
    }

    /**
     * Volatile because cancel() is called from another thread while writeTo runs.
     */
    @Volatile
    private var cancel = false

    fun cancel() {
        cancel = true
    }

    override fun contentLength(): Long {
        return delegate.contentLength()
    }

    override fun contentType(): MediaType {
        return delegate.contentType() ?: DEFAULT_CONTENT_TYPE.toMediaType()
    }

    override fun writeTo(sink: BufferedSink) {

        // Set only after the delegate and flush succeed, so a write that fails partway gets no
        // DONE report on close.
        var written = false
        val forwarder = object : ForwardingSink(sink) {
            private var closed: Boolean = false
            private var totalBytesWritten: Long = 0
            private var status: Status = Status.IDLE

            override fun close() {
                if (closed) return

                closed = true

                // A cancelled body is left unfinished: finishing it short of its length would fail
                // in place of the cancellation.
                if (!cancel) super.close()

                if (cancel) {
                    status = Status.CANCELLED
                    progressListener.update(totalBytesWritten, contentLength(), status)
                }
                // not cancelled, fully written and not yet finished, report completion
                else if (written && (status == Status.UPLOADING || status == Status.IDLE)) {
                    status = Status.DONE
                    progressListener.update(totalBytesWritten, contentLength(), status)
                }
            }

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)

                // Counted after forwarding, so a failed write adds nothing; two 8192-byte chunks
                // report 8192, then 16384.
                totalBytesWritten += byteCount

                status = Status.UPLOADING
                progressListener.update(totalBytesWritten, contentLength(), status)

                // Checked after the update, so the chunk already forwarded is still reported
                // before the exception stops the delegate.
                if (cancel) {
                    throw RequestCancelledException("Upload cancelled")
                }
            }
        }

        // Closing this buffer flushes it into forwarder and then closes forwarder, which sends the
        // final status.
        val buffer = forwarder.buffer()
        try {
            delegate.writeTo(buffer)
            buffer.flush()
            written = true
        } finally {
            // Runs even when writeTo throws, so a cancelled or completed upload gets a final status.
            buffer.close()
        }
    }

    companion object {
        private const val DEFAULT_CONTENT_TYPE = "application/octet-stream"
    }
}
