package com.norvonix.partner.framework.http.progress;

import a.ae;
import a.w;

import b.c;
import b.e;
import b.i;
import b.p;
import b.y;

import com.norvonix.partner.framework.http.callback.ProgressListener;

import java.io.IOException;

public class ProgressResponseBody extends ae {

    private ae body;

    private ProgressListener listener;

    private e source;


    public ProgressResponseBody(ae body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public w contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public e source() {
        // The source is wrapped once so repeated source() calls share one buffered stream and one
        // count.
        if (source == null) {
            source = p.a(wrapSource(body.source()));
        }
        return source;
    }

    // Counts the bytes read from the wrapped source
    private y wrapSource(y source) {
        return new i(source) {
            long totalBytesRead;

            @Override
            public long a(c sink, long byteCount) throws IOException {
                long bytesRead = super.a(sink, byteCount);
                // A return of -1 means end of stream, so it is added as 0 to keep the total from
                // going down.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                return bytesRead;
            }
        };
    }
}
