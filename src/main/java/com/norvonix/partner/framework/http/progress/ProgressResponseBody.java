/*
 * Wraps an OkHttp response body so that reads from it pass through a counting source, while
 * content type and length come straight from the wrapped body.
 */
package com.norvonix.partner.framework.http.progress;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import com.norvonix.partner.framework.http.callback.ProgressListener;

import java.io.IOException;

public class ProgressResponseBody extends ResponseBody {

    private ResponseBody body;

    private ProgressListener listener;

    private BufferedSource source;


    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The wrapped source is built once and cached, so every caller reads through the same
        // counter and the underlying source is never wrapped twice.
        if (source == null) {
            source = Okio.buffer(wrapSource(body.source()));
        }
        return source;
    }

    // Counts the bytes read from the wrapped source
    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // At end of stream read returns -1, which adds nothing, so the total matches the
                // bytes delivered: reads of 8192, then 100, then -1 leave 8292.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                return bytesRead;
            }
        };
    }
}
