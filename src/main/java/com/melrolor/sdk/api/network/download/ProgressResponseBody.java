/*
 * Wraps a ResponseBody so that each read from its source reports the running byte total to a
 * ProgressListener. Content type and length pass through from the wrapped body unchanged, and
 * source builds the counting stream once and then returns the cached copy.
 */
package com.melrolor.sdk.api.network.download;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Cached so every caller reads one stream and the byte counter never starts over.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            // The running total for this body's single source.
            long totalBytesRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long curBytesRead = super.read(sink, byteCount);
                // -1 marks the end of the stream and adds nothing; that same call reports done as
                // true.
                if (curBytesRead != -1) {
                    totalBytesRead += curBytesRead;
                }
                progressListener.onProgress(
                        totalBytesRead,
                        responseBody.contentLength(),
                        curBytesRead == -1
                );
                return curBytesRead;
            }
        };
    }
}
