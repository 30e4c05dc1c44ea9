package com.cytalin.libcommon.downloadmanager;

// 下载状态枚举
public enum DownloadStatusEnum {
    WAITING,        // 等待中
    PROCESSING,     // 下载中
    DONE,           // 下载完成且校验通过
    FAIL            // 下载失败
}
