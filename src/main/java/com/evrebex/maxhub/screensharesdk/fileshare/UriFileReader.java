/*
 * Reads one file for the transfer sender from a content URI. The constructor takes a path in the
 * "uri/fileName" form built by FileTransferSenderManager, keeps the URI part and looks up its
 * size. open then gets an input stream from the content resolver, read fills the caller's buffer
 * chunk by chunk and updates the end-of-file flag, and close releases the stream and resets every
 * field. setFilePath only logs, so the file is fixed at construction, and after close the reader
 * cannot be opened again.
 */
package com.evrebex.maxhub.screensharesdk.fileshare;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.evrebex.maxhub.crcp.transfer.sender.IFileReader;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.common.utils.UriUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <p>
 * 文件说明: 文件读取类
 */
public class UriFileReader implements IFileReader {

    /**
     * 传输uri字符串
     */
    private String mCurrentUriString;
    /**
     * uri解析实体
     */
    private Uri mUri;
    /**
     * 输入流
     */
    private InputStream mCurrentFileInputStream;

    /**
     * 文件的长度
     */
    private long mCurrentFileSize;
    /**
     * 已经读取的尺寸
     */
    private long mAlreadyReadSize;
    /**
     * 是否到达文件尾部
     */
    private boolean mEOF;

    public UriFileReader(String filepath) {
        if (!TextUtils.isEmpty(filepath)) {
            // Everything after the last '/' is the file name and is dropped, so
            // ".../42/report.pdf" keeps ".../42". A null or empty path leaves all fields unset, so
            // open returns false and size returns 0.
            int index = filepath.lastIndexOf('/');
            mCurrentUriString = filepath.substring(0, index);
            mUri = Uri.parse(mCurrentUriString);
            mCurrentFileSize = UriUtil.getUriSize(ScreenShare.getInstance().getContext(), mUri, null, null);
        }
    }

    @Override
    public void setFilePath(String uri) {
        RLog.i("[FILE_SHARE]", "Call setFilePath(), uri string:" + uri);
    }

    @Override
    public String filePath() {
        RLog.i("[FILE_SHARE]", "Call filePath()");
        return mCurrentUriString;
    }

    @Override
    public boolean open() {
        RLog.i("[FILE_SHARE]", "Called open().");
        if (mCurrentUriString == null) {
            return false;
        }
        ContentResolver contentResolver = ScreenShare.getInstance().getContext().getContentResolver();
        try {
            mCurrentFileInputStream = contentResolver.openInputStream(mUri);
            // open must succeed before read is called, since read uses the stream without a null
            // check.
            mEOF = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            RLog.e("Uri[" + mUri + "] is not exist!");
            return false;
        }
        return true;
    }

    @Override
    public void close() {
        RLog.i("[FILE_SHARE]", "Called close()");
        if (mCurrentFileInputStream != null) {
            try {
                mCurrentFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                RLog.e("Throw exception when closing input stream.");
            }
        }
        mCurrentFileInputStream = null;
        mCurrentUriString = null;
        mUri = null;
        mAlreadyReadSize = 0;
        mCurrentFileSize = 0;
    }

    @Override
    public long size() {
        // Also 0 after close, which clears the URI.
        if (mUri == null) {
            return 0;
        }
        RLog.i("[FILE_SHARE]", "Called size(), current uri[" + mCurrentUriString + "], return size:" + mCurrentFileSize);
        return mCurrentFileSize;
    }

    @Override
    public boolean eof() {
        // True before open succeeds and after close, since both leave the stream null.
        if (mCurrentFileInputStream == null) {
            RLog.d("[FILE_SHARE]", "return eof true cause input stream is null");
            return true;
        }
        return mEOF;
    }

    @Override
    public int read(ByteBuffer buffer, int bufferSize) {
        // Example: a 10000-byte file read with bufferSize 4096 returns 4096, 4096 and then 1808.
        // The running total reaches the size on the third call and sets the end flag. An
        // IOException returns -1, and a stream end reported by read returns 0.
        byte[] byteArray = new byte[bufferSize];
        int readSize;
        try {
            readSize = mCurrentFileInputStream.read(byteArray);
        } catch (IOException e) {
            RLog.e("[FILE_SHARE]", "Throw IOException when read file.");
            mEOF = true;
            e.printStackTrace();
            return -1;
        }
        RLog.i("[FILE_SHARE]", "Reading uri[" + mUri + "], size:" + readSize);

        if (readSize != -1) {
            mAlreadyReadSize += readSize;
        } else {
            mEOF = true;
            return 0;
        }
        if (mCurrentFileSize <= mAlreadyReadSize) {
            mEOF = true;
        }
        // The caller's ByteBuffer needs at least readSize bytes remaining, or put throws
        // BufferOverflowException.
        buffer.put(byteArray, 0, readSize);
        return readSize;
    }
}
