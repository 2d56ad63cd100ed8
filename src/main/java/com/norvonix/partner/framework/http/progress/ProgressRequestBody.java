package com.norvonix.partner.framework.http.progress;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import com.norvonix.partner.framework.http.callback.RequestCallback;

import java.io.IOException;

public class ProgressRequestBody extends RequestBody {

    private RequestBody delegate;
    private RequestCallback listener;
    private BufferedSink sink;

    public ProgressRequestBody(RequestBody delegate, RequestCallback listener) {
        this.listener = listener;
        this.delegate = delegate;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The wrapping sink is built for each write, so a second write (a retry or redirect) goes to
        // its own sink and counts from zero.
        this.sink = Okio.buffer(wrapSink(sink));
        delegate.writeTo(this.sink);
        // Flushes after the delegate writes so buffered bytes reach the counting sink and get
        // reported.
        this.sink.flush();
    }

    // Counts the written bytes and reports them to the listener
    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            long bytesWritten = 0l;
            long totalBytes = 0l;

            @Override
            public void write(Buffer source, long count) throws IOException {
                super.write(source, count);
                // The length is read lazily on the first write; a zero-length body asks again on
                // every write.
                if (totalBytes == 0) totalBytes = ProgressRequestBody.this.contentLength();
                bytesWritten += count;
                // Reports the running total each time data is written, e.g. 8192 bytes of 20000
                // and then 16384 of 20000.
                listener.onProgress(bytesWritten, totalBytes);
            }
        };
    }

}
