/*
 * Runs up to three concurrent PRDownloader downloads into one directory, naming each file by a
 * random request id and checking it against an expected SHA-256 once it completes. startDownload
 * first prunes the directory through cleanSpace and reserves a slot in mDownloadCount. The
 * download callbacks then update the live DownloadStatus in mStatusMap, and each completion,
 * cancel or error callback ends in finishDownload, either directly on success or through
 * handleDownloadFailure. Failures stay visible for up to an hour in mFailMap, bounded by the
 * 100-slot mFailQueue. getDownloadStatus reads these maps in turn and otherwise treats an existing
 * file as done; cleanSpace and handleDownloadFailure share the instance monitor.
 */
package com.cytalin.libcommon.downloadmanager;

import android.content.Context;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.cytalin.libcommon.utility.FileUtil;
import com.cytalin.libcommon.utility.HashUtil;
import com.cytalin.libcommon.utility.LogUtil;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import static com.cytalin.libcommon.downloadmanager.DownloadStatusEnum.DONE;
import static com.cytalin.libcommon.downloadmanager.DownloadStatusEnum.FAIL;
import static com.cytalin.libcommon.downloadmanager.DownloadStatusEnum.PROCESSING;
import static com.cytalin.libcommon.downloadmanager.DownloadStatusEnum.WAITING;

/**
 * @brief 基于 PRDownloader 的多文件下载控制器
 * 集成断点续传和自动清理功能
 *
 */
public class DownloadManagerImpl implements DownloadManager {
    /**
     * Ends with a slash, so a request id can be appended directly to form the downloaded file's
     * path.
     */
    final String DOWNLOAD_PATH;

    private static final int FAIL_RECORDS_LIMIT = 100;
    /**
     * One hour, which is 3,600,000 ms; used both as the lifetime of failure records and as the age
     * after which cleanSpace deletes any file.
     */
    private static final long RESERVE_TIME_IN_MILLIS = TimeUnit.HOURS.toMillis(1);
    /**
     * 2L << 30 is 2^31, which is 2,147,483,648 bytes; this is the cap on the total size of files
     * in the download directory.
     */
    private static final long SPACE_LIMIT = 2L << 30;          // 2.1G
    private static final int CONCURRENT_DOWNLOAD_LIMIT = 3;    // 并发限制

    private static final String TAG = DownloadManagerImpl.class.getSimpleName();

    // download id to download status
    private Map<String, DownloadStatus> mStatusMap;
    /**
     * Holds one record per failure in insertion order, so the head is always the oldest; capacity
     * is FAIL_RECORDS_LIMIT.
     */
    private BlockingQueue<FailRecord> mFailQueue;             // 失败列表
    /**
     * Holds the FAIL status for each request id in mFailQueue; entries are removed together with
     * their queue records.
     */
    private Map<String, DownloadStatus> mFailMap;             // id to status
    /**
     * Counts reserved download slots: it is incremented in startDownload and decremented once per
     * download in finishDownload.
     */
    private AtomicInteger mDownloadCount;                     // 当前下载数


    public DownloadManagerImpl(Context context, String downloadDir) {
        LogUtil.i(TAG, "create DownloadManager");
        DOWNLOAD_PATH = downloadDir + "/";
        mStatusMap = new ConcurrentHashMap<>();
        mFailMap = new ConcurrentHashMap<>();
        mFailQueue = new LinkedBlockingQueue<>(FAIL_RECORDS_LIMIT);
        mDownloadCount = new AtomicInteger(0);

        // A failure here is only logged; a missing directory later makes cleanSpace throw, so
        // startDownload fails.
        try {
            FileUtil.createDir(new File(DOWNLOAD_PATH));
        } catch (IOException e) {
            LogUtil.e(TAG, "创建目录失败，dir = " + DOWNLOAD_PATH);
        }

        // Installs DownloaderHttpClient as the HTTP client for every PRDownloader request.
        PRDownloader.initialize(context, PRDownloaderConfig.newBuilder()
                .setHttpClient(new DownloaderHttpClient())
                .build());
    }

    // 清理超过 1h 的下载失败记录
    private void cleanFailRecords() {
        // Head records are the oldest, so the loop stops at the first record younger than an hour;
        // everything behind it is younger too.
        while (true) {
            FailRecord record = mFailQueue.peek();
            if (record == null) {
                break;
            } else {
                if (System.currentTimeMillis() - record.timestamp >= RESERVE_TIME_IN_MILLIS) {
                    mFailQueue.remove(record);
                    mFailMap.remove(record.requestId);
                } else {
                    break;
                }
            }
        }

        // 若仍然达到上限，移除最老的
        // 若仍失败，等待下一次清理
        if (mFailQueue.remainingCapacity() == 0) {
            FailRecord record = mFailQueue.remove();
            mFailMap.remove(record.requestId);
        }

    }

    // 清理空间，为新下载任务做准备
    private long cleanSpace() {
        // Shares the monitor with handleDownloadFailure, so pruning never interleaves with
        // deleting a failed request's files.
        synchronized (this) {
            // 清理所有已超时 1h 的文件，包括下载完成的文件及短期内未下载的 .temp 文件
            List<File> files = new ArrayList<>();
            long remain = 0;
            // 列出当前所有下载好的文件
            File[] listed = new File(DOWNLOAD_PATH).listFiles();
            if (listed == null) {
                // listFiles returns null when the directory is missing or unreadable; the checked
                // IOException escapes to startDownload's caller.
                throw sneakyThrow(new IOException("下载目录不可用，dir = " + DOWNLOAD_PATH));
            }
            for (File file : listed) {
                if (file.isFile()) {
                    files.add(file);
                    remain += file.length();
                }
            }

            // 依次删除超过超时或超过上限的旧文件，
            // 不删除未超时且下载中的文件
            files.sort(LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
            for (File file : files) {
                long deleteSize = 0;
                if (System.currentTimeMillis() - file.lastModified() > RESERVE_TIME_IN_MILLIS) {
                    deleteSize = file.length();
                    if (file.delete()) {
                        // remain is reduced only when the delete succeeds, so an undeletable file
                        // still counts against the limit.
                        remain -= deleteSize;
                    }
                } else {
                    String name = file.getName();
                    int suffixIdx = name.indexOf(".temp");
                    if (suffixIdx >= 0) {
                        name = name.substring(0, suffixIdx);
                        // PRDownloader writes to requestId + ".temp"; a partial file with no
                        // active request id cannot be resumed, so it is removed.
                        if (!mStatusMap.containsKey(name)) {
                            deleteSize = file.length();
                            // 只删除空间，此文件不可用可断点续传
                            if (file.delete()) {
                                remain -= deleteSize;
                            }
                        }
                    } else {
                        if (remain > SPACE_LIMIT) {
                            deleteSize = file.length();
                            if (file.delete()) {
                                remain -= deleteSize;
                            }
                        }
                    }
                }
            }
            // The total size still on disk, which startDownload compares against SPACE_LIMIT.
            return remain;
        }
    }

    /**
     * Removing the entry makes getDownloadStatus fall through to mFailMap or to a file-existence
     * check for this id.
     */
    final void finishDownload(String requestId) {
        mStatusMap.remove(requestId);
        // 计数器自减
        mDownloadCount.decrementAndGet();
    }

    /**
     * Deletes both the finished file and the partial file, so the id can never later look DONE in
     * getDownloadStatus.
     */
    final synchronized void handleDownloadFailure(String requestId, String msg) {
        LogUtil.e(TAG, String.format("下载失败，request id = %s, fail messsge = %s", requestId, msg));

        try {
            FileUtil.forceDelete(new File(DOWNLOAD_PATH + requestId));
            FileUtil.forceDelete(new File(DOWNLOAD_PATH + requestId + ".temp"));
        } catch (IOException e) {
            LogUtil.w(TAG, e.getLocalizedMessage());
        }
        // The FAIL status is stored before finishDownload removes the active entry, so a
        // concurrent status query sees either the live status or the failure, never "request does
        // not exist".
        mFailMap.put(requestId, new DownloadStatus(FAIL, 0, msg));
        // Must run before the add below, so that the bounded queue has a free slot.
        cleanFailRecords();
        mFailQueue.add(new FailRecord(requestId));
        finishDownload(requestId);
    }

    @Override
    public String startDownload(final String url, final String sha256) {
        // 清理空间，如果不够则拒绝下载
        long remain = cleanSpace();
        // Exceeding the limit here means that, even after pruning, the directory holds more than
        // 2^31 bytes, so no new download is started.
        if (remain > SPACE_LIMIT) {
            LogUtil.e(TAG, "there is not enough space");
            throw sneakyThrow(new IOException("there is not enough space"));
        }

        // 如果正在下载的任务过多，则拒绝下载
        if (mDownloadCount.incrementAndGet() > CONCURRENT_DOWNLOAD_LIMIT) {
            mDownloadCount.decrementAndGet();
            LogUtil.e(TAG, "busy downloading, retry later");
            throw sneakyThrow(new IOException("busy downloading, retry later"));
        }

        // The UUID is the on-disk file name, the map key and the id returned to callers, which
        // keeps cleanSpace, getDownloadStatus and getDownloadFile consistent.
        final String requestId = UUID.randomUUID().toString();
        mStatusMap.put(requestId, new DownloadStatus(WAITING));

        LogUtil.i(TAG, "startDownload, url = " + url);
        PRDownloader.download(url, DOWNLOAD_PATH, requestId)
            .build()
            .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                @Override
                public void onStartOrResume() {
                    LogUtil.i(TAG, "onStartOrResume");
                    mStatusMap.get(requestId).mStatus = WAITING;
                }
            })
            .setOnPauseListener(new OnPauseListener() {
                @Override
                public void onPause() {
                    LogUtil.i(TAG, "onPause");
                    mStatusMap.get(requestId).mStatus = WAITING;
                }
            })
            .setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel() {
                    LogUtil.i(TAG, "onCancel");
                    handleDownloadFailure(requestId, "下载任务被取消：" + url);
                }
            })
            .setOnProgressListener(new OnProgressListener() {
                @Override
                public void onProgress(Progress progress) {
                    // 总长度未知（无 Content-Length）时进度记为 0
                    int percent = progress.totalBytes > 0 ? (int) (progress.currentBytes * 100 / progress.totalBytes) : 0;
                    DownloadStatus status = mStatusMap.get(requestId);
                    status.mStatus = PROCESSING;
                    status.mProcess = percent;
                }
            })
            .start(new OnDownloadListener() {
                @Override
                public void onDownloadComplete() {
                    LogUtil.i(TAG, "onDownloadComplete");
                    // Hashing runs on the computation scheduler rather than on the callback
                    // thread; the slot is released only after the hash has been checked.
                    Observable.fromCallable(
                        () -> {
                            File file = new File(DOWNLOAD_PATH + requestId);
                            return HashUtil.encodeHashCode(HashUtil.SHA256.calculateSha256(file));
                        })
                        .subscribeOn(Schedulers.computation())
                        .subscribe(
                            hash -> {
                                // Objects.equals lets a null expected hash match only a null
                                // result.
                                if (Objects.equals(hash, sha256)) {
                                    LogUtil.i(TAG, "下载成功，url = " + url);
                                    // The file is kept and the status entry is dropped, so
                                    // getDownloadStatus then reports DONE with 100 from the file's
                                    // existence.
                                    finishDownload(requestId);
                                } else {
                                    // 若 SHA256 不匹配，删除此文件
                                    handleDownloadFailure(requestId, "SHA-256不匹配");
                                }
                            },
                            error -> handleDownloadFailure(requestId, "计算SHA-256失败"));

                }

                @Override
                public void onError(com.downloader.Error error) {
                    String errMsg = String.format("下载失败，url = %s, isConnectionError = %b, isServerError = %b, Error = %s",
                        url, error.isConnectionError(), error.isServerError(), error.toString());
                    handleDownloadFailure(requestId, errMsg);
                }
            });

        LogUtil.i(TAG, "requestID = " + requestId);
        LogUtil.i(TAG, "当前下载数 = " + mDownloadCount.get());
        return requestId;
    }

    @Override
    public DownloadStatus getDownloadStatus(final String requestId) {
        // Returns the same mutable object that the callbacks update, so a caller holding it sees
        // later progress.
        if (mStatusMap.containsKey(requestId)) {
            return mStatusMap.get(requestId);
        } else if (mFailMap.containsKey(requestId)) {
            return mFailMap.get(requestId);
        } else {
            // 下载完成，置换状态
            File file = new File(DOWNLOAD_PATH + requestId);
            // After an hour, or after eviction from the full fail queue, a failed id also reaches
            // this branch and is reported as nonexistent.
            if (file.exists()) {
                return new DownloadStatus(DONE, 100);
            }
            // id 不存在
            String errMsg = "请求不存在，request id = " + requestId;
            LogUtil.e(TAG, errMsg);
            // This status is not stored; every query for an unknown id builds a new one.
            return new DownloadStatus(FAIL, 0, errMsg);
        }
    }


    @Override
    public File getDownloadFile(final String requestId) throws FileNotFoundException {
        // Only checks that the file exists; files deleted by cleanSpace after an hour or over the
        // space limit raise FileNotFoundException.
        File file = new File(DOWNLOAD_PATH + requestId);
        if (!file.exists()) {
            String errMsg = "文件不存在，file = " + requestId;
            LogUtil.e(TAG, errMsg);
            throw new FileNotFoundException(errMsg);
        }
        return file;
    }

    /**
     * timestamp is taken at construction, right before the record is queued under the instance
     * lock, which keeps the queue ordered by time.
     */
    private class FailRecord {
        String requestId;
        long timestamp;

        FailRecord(String id) {
            requestId = id;
            timestamp = System.currentTimeMillis();
        }
    }

    // 抛出受检异常而无需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers pass no type argument, so T is inferred as RuntimeException and the checked
        // exception propagates undeclared; returning RuntimeException lets call sites write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }

}
