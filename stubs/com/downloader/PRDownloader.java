// PRDownloader 的替身（stand-in）：注册中心不提供 PRDownloader，此文件依据 DownloadManagerImpl 与
// DownloaderHttpClient 的调用自行编写，只含它们用到的成员。
package com.downloader;

import android.content.Context;

import com.downloader.httpclient.HttpClient;
import com.downloader.request.DownloadRequest;

public class PRDownloader {
    // 配置的 HttpClient，每个下载任务使用它的 clone()
    private static volatile HttpClient sHttpClient;

    /**
     * Ignores the context and every config setting except the HTTP client, unlike PRDownloader,
     * which applies the whole config.
     */
    public static void initialize(Context context, PRDownloaderConfig config) {
        sHttpClient = config.mHttpClient;
    }

    public static DownloadRequest.Builder download(String url, String dirPath, String fileName) {
        return new DownloadRequest.Builder(url, dirPath, fileName, sHttpClient);
    }
}
