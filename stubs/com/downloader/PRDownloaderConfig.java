// PRDownloader 的替身（stand-in）：注册中心不提供 PRDownloader，此文件依据 DownloadManagerImpl 与
// DownloaderHttpClient 的调用自行编写，只含它们用到的成员。
package com.downloader;

import com.downloader.httpclient.HttpClient;

public class PRDownloaderConfig {
    final HttpClient mHttpClient;

    private PRDownloaderConfig(HttpClient httpClient) {
        mHttpClient = httpClient;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * If left unset this stays null; the library instead defaults to its own client.
         */
        private HttpClient mHttpClient;

        public Builder setHttpClient(HttpClient httpClient) {
            mHttpClient = httpClient;
            return this;
        }

        public PRDownloaderConfig build() {
            return new PRDownloaderConfig(mHttpClient);
        }
    }
}
