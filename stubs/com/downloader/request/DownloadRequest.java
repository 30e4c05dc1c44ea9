// PRDownloader 的替身（stand-in）：注册中心不提供 PRDownloader，此文件依据 DownloadManagerImpl 与
// DownloaderHttpClient 的调用自行编写，只含它们用到的成员。
package com.downloader.request;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.Progress;
import com.downloader.httpclient.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

// 一个下载任务：在后台线程中把 url 的内容写入 <dirPath>/<fileName>.temp，完成后改名为 <dirPath>/<fileName>
public class DownloadRequest {
    private static final int TIMEOUT_MILLIS = 20000;
    private static final String USER_AGENT = "PRDownloader-stand-in";

    private final String mUrl;
    private final String mDirPath;
    private final String mFileName;
    private final HttpClient mHttpClient;
    private final HashMap<String, List<String>> mHeaders = new HashMap<>();
    private volatile long mDownloadedBytes;
    private OnStartOrResumeListener mOnStartOrResumeListener;
    private OnProgressListener mOnProgressListener;

    private DownloadRequest(Builder builder) {
        mUrl = builder.mUrl;
        mDirPath = builder.mDirPath;
        mFileName = builder.mFileName;
        mHttpClient = builder.mHttpClient;
    }

    public String getUrl() {
        return mUrl;
    }

    public HashMap<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public int getReadTimeout() {
        return TIMEOUT_MILLIS;
    }

    public int getConnectTimeout() {
        return TIMEOUT_MILLIS;
    }

    public long getDownloadedBytes() {
        return mDownloadedBytes;
    }

    public String getUserAgent() {
        return USER_AGENT;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        mOnStartOrResumeListener = listener;
        return this;
    }

    // 替身不提供暂停与取消，这两个监听器不会被调用
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        mOnProgressListener = listener;
        return this;
    }

    public void start(OnDownloadListener listener) {
        // Each start gets a fresh thread, and the listeners run on that thread. The library uses
        // an executor and delivers callbacks on the main thread.
        new Thread(() -> run(listener), "download-" + mFileName).start();
    }

    private void run(OnDownloadListener listener) {
        HttpClient client = mHttpClient.clone();
        File temp = new File(mDirPath, mFileName + ".temp");
        try {
            if (mOnStartOrResumeListener != null) {
                mOnStartOrResumeListener.onStartOrResume();
            }
            client.connect(this);
            int code = client.getResponseCode();
            if (code >= 400) {
                listener.onError(new Error(false, true, "HTTP response code " + code));
                return;
            }
            long total = client.getContentLength();
            // FileOutputStream truncates the temp file every time, so unlike the library, no
            // download resumes from a partial file.
            try (InputStream in = client.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    mDownloadedBytes += len;
                    if (mOnProgressListener != null) {
                        mOnProgressListener.onProgress(new Progress(mDownloadedBytes, total));
                    }
                }
            }
            if (!temp.renameTo(new File(mDirPath, mFileName))) {
                throw new IOException("cannot rename " + temp);
            }
            listener.onDownloadComplete();
        } catch (IOException e) {
            listener.onError(new Error(true, false, e.toString()));
        } finally {
            client.close();
        }
    }

    public static class Builder {
        private final String mUrl;
        private final String mDirPath;
        private final String mFileName;
        private final HttpClient mHttpClient;

        public Builder(String url, String dirPath, String fileName, HttpClient httpClient) {
            mUrl = url;
            mDirPath = dirPath;
            mFileName = fileName;
            mHttpClient = httpClient;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
