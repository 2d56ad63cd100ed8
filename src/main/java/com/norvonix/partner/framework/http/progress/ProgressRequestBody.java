package com.norvonix.partner.framework.http.progress;

import a.ac;
import a.w;

import b.c;
import b.d;
import b.h;
import b.p;
import b.x;

import com.norvonix.partner.framework.http.callback.RequestCallback;

import java.io.IOException;

public class ProgressRequestBody extends ac {

    private ac delegate;
    private RequestCallback listener;
    private d sink;

    public ProgressRequestBody(ac delegate, RequestCallback listener) {
        this.listener = listener;
        this.delegate = delegate;
    }

    @Override
    public w a() {
        return delegate.a();
    }

    @Override
    public long b() throws IOException {
        return delegate.b();
    }

    @Override
    public void a(d sink) throws IOException {
        // The wrapping sink is built once and then reused, so later writes keep adding to the same
        // byte count.
        if (this.sink == null) {
            this.sink = p.a(wrapSink((x) sink));
        }
        delegate.a(this.sink);
        // Flushes after the delegate writes so buffered bytes reach the counting sink and get
        // reported.
        this.sink.flush();
    }

    // Counts the written bytes and reports them to the listener
    private x wrapSink(x sink) {
        return new h(sink) {
            long bytesWritten = 0l;
            long totalBytes = 0l;

            @Override
            public void a_(c source, long count) throws IOException {
                super.a_(source, count);
                // The length is read lazily on the first write; a zero-length body asks again on
                // every write.
                if (totalBytes == 0) totalBytes = ProgressRequestBody.this.b();
                bytesWritten += count;
                // Reports the running total each time data is written, e.g. 8192 bytes of 20000
                // and then 16384 of 20000.
                listener.onProgress(bytesWritten, totalBytes);
            }
        };
    }

}
