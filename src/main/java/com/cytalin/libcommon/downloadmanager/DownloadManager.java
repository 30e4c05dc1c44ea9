package com.cytalin.libcommon.downloadmanager;

import java.io.File;
import java.io.FileNotFoundException;

// 下载控制接口
public interface DownloadManager {

    // 开始下载指定 url 的文件，返回唯一请求ID
    public String startDownload(final String url, final String sha256);

    // 获取当前下载的状态
    public DownloadStatus getDownloadStatus(final String requestId);

    // 获取下载完成的文件
    public File getDownloadFile(final String requestId) throws FileNotFoundException;
}
