/*
 * Carries metadata for one file: a type code, name, URI, duration, size, timestamp, a group id
 * with a last-in-group flag, and a cache file path. It can travel both by Java serialization and
 * by Android Parcel. The URI is held as a String so the object stays Serializable; setUri and the
 * three-argument constructor convert it to text, and getUri parses it back. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, or every field after a
 * mismatch is read wrongly.
 */
package com.evrebex.maxhub.screensharesdk.common.base;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BaseFileInfo implements Serializable, Parcelable {

  /**
   * Changing this value makes instances serialized earlier fail to deserialize.
   */
  private static final long serialVersionUID = -5379275814197363849L;
  // 文件的类型标识
  protected int mFileType;
  // 文件名
  protected String mName;
  // uri
  protected String mUri;
  // 时长
  protected long mDuration;
  // 文件大小
  protected long mSize;
  // 时间戳
  protected long mDate;
  // group id
  protected long mGroupId;

  protected boolean mIsGroupLast;

  // 缓存文件的路径
  protected String mCacheFilePath;

  public BaseFileInfo() {
  }

  /**
   * uri must not be null, because toString is called on it directly.
   */
  public BaseFileInfo(int fileType, Uri uri, String name) {
    mFileType = fileType;
    mName = name;
    this.mUri = uri.toString();
  }

  protected BaseFileInfo(Parcel in) {
    mFileType = in.readInt();
    mName = in.readString();
    mUri = in.readString();
    mDuration = in.readLong();
    mSize = in.readLong();
    mDate = in.readLong();
    mGroupId = in.readLong();
    // Read back as one byte where nonzero means true, matching the 1 or 0 byte that writeToParcel
    // writes.
    mIsGroupLast = in.readByte() != 0;
    mCacheFilePath = in.readString();
  }

  public int getFileType() {
    return mFileType;
  }

  public void setFileType(int fileType) {
    this.mFileType = fileType;
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    this.mName = name;
  }

  public Uri getUri() {
    return Uri.parse(mUri);
  }

  public void setUri(Uri uri) {
    this.mUri = uri.toString();
  }

  public long getDuration() {
    return mDuration;
  }

  /**
   * Truncates the duration toward zero to whole thousands. For example, 12345 becomes 12000 and
   * 999 becomes 0.
   */
  public long getSbDuration() {
    return (mDuration / 1000) * 1000;
  }

  public void setDuration(long duration) {
    this.mDuration = duration;
  }

  public long getSize() {
    return mSize;
  }

  public void setSize(long size) {
    this.mSize = size;
  }

  public long getDate() {
    return mDate;
  }

  public void setDate(long date) {
    this.mDate = date;
  }

  public long getGroupId() {
    return mGroupId;
  }

  public void setGroupId(long groupId) {
    this.mGroupId = groupId;
  }

  public boolean isGroupLast() {
    return mIsGroupLast;
  }

  public void setGroupLast(boolean groupLast) {
    mIsGroupLast = groupLast;
  }

  public String getCacheFilePath() {
    return mCacheFilePath;
  }

  public void setCacheFilePath(String cacheFilePath) {
    mCacheFilePath = cacheFilePath;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(mFileType);
    dest.writeString(mName);
    dest.writeString(mUri);
    dest.writeLong(mDuration);
    dest.writeLong(mSize);
    dest.writeLong(mDate);
    dest.writeLong(mGroupId);
    dest.writeByte((byte) (mIsGroupLast ? 1 : 0));
    dest.writeString(mCacheFilePath);
  }

  /**
   * Always builds a plain BaseFileInfo, so a subclass instance read back through this creator
   * comes back as the base type.
   */
  public static final Creator<BaseFileInfo> CREATOR = new Creator<BaseFileInfo>() {
    @Override
    public BaseFileInfo createFromParcel(Parcel in) {
      return new BaseFileInfo(in);
    }

    @Override
    public BaseFileInfo[] newArray(int size) {
      return new BaseFileInfo[size];
    }
  };
}
