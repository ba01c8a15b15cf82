/*
 * Downloads one URL to a file over OkHttp and reports progress, success and failure on the main
 * thread. The constructor installs an interceptor that wraps each response body in
 * ProgressResponseBody, whose byte counts feed a listener that turns them into percentages posted
 * in 5-point steps. download stores the target file and a fresh ProgressHandler in fields before
 * enqueueing the call. onResponse writes the body to disk on an OkHttp worker thread, and every
 * outcome reaches the DownloadListener as a Message. The target, handler and lastPercent are
 * single fields of the shared instance, so they always belong to the most recently started
 * download.
 */
package com.melrolor.sdk.api.network.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader implements Callback {

    private ProgressHandler handler;
    private OkHttpClient client;
    private File targetFile;
    /**
     * The last percentage posted; download resets it to 0.
     */
    private int lastPercent;
    private static FileDownloader instance = null;

    /**
     * Lazily creates one instance per process; synchronized so two first calls cannot build two
     * clients.
     */
    public static synchronized FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    public FileDownloader() {
        final ProgressListener listener = new ProgressListener() {

            @Override
            public void onProgress(long curReadBytes, long maxReadBytes, boolean done) {
                // The final call with done true (the read returned -1) is skipped, because
                // onResponse reports completion itself.
                if (handler == null || done) return;
                // E.g. 300000 of 1000000 bytes gives 30.
                int percent = (int) (((double) curReadBytes / maxReadBytes) * 100);

                // Throttles messages: after 30, a reading of 34 is dropped and 35 is posted; from
                // 97, the jump to 100 is under 5 and is not posted.
                if (percent - lastPercent >= 5) {
                    lastPercent = percent;

                    Message msg = Message.obtain();
                    msg.what = ProgressHandler.PROGRESS;
                    msg.arg1 = percent;
                    handler.sendMessage(msg);
                }
            }
        };

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Applies to every call this client makes, so every response body reports its progress.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse.body(), listener))
                        .build();
            }
        });
        client = builder.build();
    }

    public void download(File targetFile, String url, DownloadListener listener) {
        this.targetFile = targetFile;
        lastPercent = 0;
        // Each call gets a new handler, which keeps its listener until a success or failure
        // message clears it.
        handler = new ProgressHandler(listener);
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once; the result comes back through onFailure or onResponse on an
        // OkHttp thread.
        client.newCall(request).enqueue(this);
    }

    @Override
    public void onFailure(Call call, IOException ioX) {
        Message msg = Message.obtain();
        msg.what = ProgressHandler.FAILURE;
        msg.obj = ioX.getMessage();
        handler.sendMessage(msg);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Only successful status codes are written to disk; any other response is closed and
        // reported as a failure with an empty message.
        if (response.isSuccessful()) {
            InputStream is = null;
            byte[] buf = new byte[1024];
            int len = 0;
            FileOutputStream fos = null;
            try {
                is = response.body().byteStream();
                // Creates or truncates the file, so an earlier copy is overwritten from its start.
                fos = new FileOutputStream(targetFile);
                // Reading this stream pulls bytes through ProgressResponseBody, and that is what
                // drives the progress callbacks.
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
                // Success is posted only after the flush, so the listener gets the path of a fully
                // written file.
                Message msg = Message.obtain();
                msg.what = ProgressHandler.SUCCESS;
                msg.obj = targetFile.getPath();
                handler.sendMessage(msg);
            } catch (IOException e) {
                Message msg = Message.obtain();
                msg.what = ProgressHandler.FAILURE;
                msg.obj = "";
                handler.sendMessage(msg);
            } finally {
                // Each stream is closed in its own try, so an error closing one does not stop the
                // other from closing; close errors are ignored.
                try {
                    if (is != null) is.close();
                } catch (IOException e) {
                }
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                }
            }
        } else {
            response.close();
            Message msg = Message.obtain();
            msg.what = ProgressHandler.FAILURE;
            msg.obj = "";
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs on the main looper. A success or failure message calls onSuccess or onError, then
     * onFinish, and then drops the listener, so any later message for this handler does nothing.
     */
    private static class ProgressHandler extends Handler {
        static final int PROGRESS = 7;
        static final int SUCCESS = 8;
        static final int FAILURE = 9;
        private DownloadListener listener;

        ProgressHandler(DownloadListener listener) {
            super(Looper.getMainLooper());
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PROGRESS:
                    if (listener != null) {
                        // The maximum is 100 because arg1 already holds a percentage.
                        listener.onProgress(msg.arg1, 100);
                    }
                    break;
                case SUCCESS:
                    String destFilePath = (String) msg.obj;
                    if (listener != null) {
                        listener.onSuccess(destFilePath);
                        listener.onFinish();
                        listener = null;
                    }
                    break;
                case FAILURE:
                    String error = (String) msg.obj;
                    if (listener != null) {
                        listener.onError(error);
                        listener.onFinish();
                        listener = null;
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Every method is called on the main thread, and onFinish always follows onSuccess or onError.
     */
    public interface DownloadListener {
        void onFinish();

        void onProgress(int curProgress, int maxProgress);

        void onSuccess(String destFilePath);

        void onError(String error);
    }
}
