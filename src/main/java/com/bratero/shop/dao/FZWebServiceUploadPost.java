/*
 * Wraps the client that the superclass builds, so that every request with a body has its entity
 * replaced by a CountingEntity before the wrapped client runs it. As the body is written to the
 * connection, the counting stream adds up the bytes. It calls the superclass's publishProgress
 * each time the whole-number percentage changes. onProgressUpdate then passes the first published
 * value to the progress listener.
 */
package com.bratero.shop.dao;

import android.content.Context;

import com.bratero.shop.dao.connection.FZOnProgressListener;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The same post as {@link FZWebServicePost}, reporting the share of the body sent, in percent, to
 * its progress listener on the UI thread.
 */
@SuppressWarnings("deprecation")
public class FZWebServiceUploadPost extends FZWebServicePost {

    /**
     * May be null; onProgressUpdate then drops every value.
     */
    private FZOnProgressListener progressListener;

    public FZWebServiceUploadPost(Context ctx, FZOnProgressListener progressListener, String wsUrl) {
        super(ctx, wsUrl);
        this.progressListener = progressListener;
    }

    @Override
    protected HttpClient createHttpClient(boolean largeTimeout) {
        // The superclass's client must be a CloseableHttpClient, or this cast throws
        // ClassCastException.
        final CloseableHttpClient client = (CloseableHttpClient) super.createHttpClient(largeTimeout);
        return new CloseableHttpClient() {
            @Override
            protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
                    throws IOException {
                // Only requests that carry a body are wrapped; any other request goes through
                // unchanged.
                if (request instanceof HttpEntityEnclosingRequest) {
                    HttpEntityEnclosingRequest enclosing = (HttpEntityEnclosingRequest) request;
                    enclosing.setEntity(new CountingEntity(enclosing.getEntity()));
                }
                return client.execute(target, request, context);
            }

            // close, getParams and getConnectionManager delegate to the wrapped client, so its
            // connection manager and settings stay the ones in use.
            @Override
            public void close() throws IOException {
                client.close();
            }

            @Override
            public HttpParams getParams() {
                return client.getParams();
            }

            @Override
            public ClientConnectionManager getConnectionManager() {
                return client.getConnectionManager();
            }
        };
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressListener != null && values.length > 0) {
            progressListener.onUpdateProgress(values[0]);
        }
    }

    /** Counts the bytes written and publishes each new percentage. */
    private class CountingEntity extends HttpEntityWrapper {

        CountingEntity(HttpEntity entity) {
            super(entity);
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // The wrapped entity's length is negative when unknown; count then always reports 0.
            final long total = getContentLength();
            super.writeTo(new FilterOutputStream(out) {
                // percent starts at -1, so the first write always publishes, even at 0.
                private long sent = 0;
                private int percent = -1;

                @Override
                public void write(int b) throws IOException {
                    // out here is FilterOutputStream's field, the wrapped stream. Writing to it
                    // directly skips FilterOutputStream's byte-by-byte array write.
                    out.write(b);
                    count(1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    count(len);
                }

                private void count(int len) {
                    sent += len;
                    // Multiplying as a long avoids int overflow. For example, a total of 2000
                    // bytes with 500 sent gives 500 * 100 / 2000 = 25.
                    int p = total > 0 ? (int) (sent * 100 / total) : 0;
                    if (p != percent) {
                        percent = p;
                        publishProgress(p);
                    }
                }
            });
        }
    }
}
