// PRDownloader 的替身（stand-in）：注册中心不提供 PRDownloader，此文件依据 DownloadManagerImpl 与
// DownloaderHttpClient 的调用自行编写，只含它们用到的成员。
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
