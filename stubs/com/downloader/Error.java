// PRDownloader 的替身（stand-in）：注册中心不提供 PRDownloader，此文件依据 DownloadManagerImpl 与
// DownloaderHttpClient 的调用自行编写，只含它们用到的成员。
package com.downloader;

// 下载错误：连接错误（IOException）或服务器错误（响应码 >= 400）
public class Error {
    private final boolean mConnectionError;
    private final boolean mServerError;
    private final String mMessage;

    public Error(boolean connectionError, boolean serverError, String message) {
        mConnectionError = connectionError;
        mServerError = serverError;
        mMessage = message;
    }

    public boolean isConnectionError() {
        return mConnectionError;
    }

    public boolean isServerError() {
        return mServerError;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
