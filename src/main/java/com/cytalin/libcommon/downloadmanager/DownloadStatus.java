/*
 * Mutable status record holding a state, a progress percent and a failure text;
 * DownloadManagerImpl updates the state and progress of stored instances in place as downloads
 * advance.
 */
package com.cytalin.libcommon.downloadmanager;

// 下载状态
public class DownloadStatus {
    public DownloadStatusEnum mStatus = DownloadStatusEnum.WAITING;      //状态
    public int mProcess = 0;                          // 进度
    public String mFailMessage = "";

    public DownloadStatus(DownloadStatusEnum status) {
        this(status,0);
    }

    public DownloadStatus(DownloadStatusEnum status, int process) {
        this(status, process, "");
    }

    public DownloadStatus(DownloadStatusEnum status, int process, String message) {
        mStatus = status;
        mProcess = process;
        mFailMessage = message;
    }
}
