/*
 * Computes video resolutions for screen mirroring from the real screen size, a remote server size,
 * the configured output length and limits read from the device's AVC encoders. initCodecLimit
 * probes the encoders on a worker thread and fills shared static state: maximum size, alignments,
 * and the supported minimum and maximum resolution. Until it completes, maxWidth and maxHeight
 * stay -1 and the maximum resolution stays 480x480. getEncodeResolution picks a base side with
 * countReferenceLength, derives the other side from the aspect ratio, then clamps the result with
 * checkEncodeRes. reviseResolution fits the real screen into the encoder limits and alignment.
 */
package com.evrebex.maxhub.screensharesdk.common.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Range;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.common.utils.SystemUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.ThreadUtils;
import com.evrebex.maxhub.screensharesdk.mirror.video.encode.EncoderType;

import java.util.ArrayList;

public class CodecLimit {

  public static final int MIN_SERVER_WIDTH = 640;
  public static final int MIN_SERVER_HEIGHT = 480;
  private static final String TAG = "CodecLimit";
  private static final String ENCODER = "encoder";
  private static final String MIME_TYPE = "video/avc";
  private static final String AVC = "avc";
  private static final String H264 = "h264";
  /**
   * Both start at 480x480 and are updated in place by initResolution. checkEncodeRes reads only
   * the maximum, and only under MEDIA_CODEC.
   */
  private static Resolution sMediaCodecSupportMinRes = new Resolution(480, 480);
  private static Resolution sMediaCodecSupportMaxRes = new Resolution(480, 480);
  /**
   * -1 means no encoder limits are known yet; reviseResolution checks for a negative value.
   */
  private static int maxWidth = -1;
  private static int maxHeight = -1;

  /**
   * Zero until initResolution runs, or set to 16 by reviseResolution when limits are unknown.
   */
  private static int heightAlignment;
  private static int widthAlignment;

  private static final int MIN_SIZE = 1080;

  public static Resolution getMirrorResolution(int sWidth, int sHeight) {
    // The shorter requested side becomes the cap for the screen's long side. It is raised to at
    // least 1080, so the check below is always true.
    int screenSize = Math.min(sWidth, sHeight);
    if (screenSize < MIN_SIZE) {
      screenSize = MIN_SIZE;
    }
    // 获取屏幕宽高
    int screenWidth = SystemUtil.getRealWidth();
    int screenHeight = SystemUtil.getRealHeight();
    //对齐8
    screenWidth &= ~7;
    screenHeight &= ~7;
    if (screenSize > 0) {
      boolean isVertical = screenHeight > screenWidth;
      // 长边
      int bigSize = isVertical ? screenHeight : screenWidth;
      // 短边
      int smallSize = isVertical ? screenWidth : screenHeight;
      // Only a long side above the cap is scaled. For example, cap 1080 on a 2400x1080 screen
      // gives short side 1080*1080/2400 = 486; adding 4 gives 490, which is masked down to 488, so
      // the result is 1080x488. The +4 rounds to the nearest multiple of 8 instead of always
      // rounding down.
      if (bigSize > screenSize) {
        //长边超出限制，则长边取限制值，短边等比缩小并取最近的8的倍数
        smallSize = smallSize * screenSize / bigSize + 4;
        bigSize = screenSize;
        //宽高对齐8
        smallSize &= ~7;
      }
      screenWidth = isVertical ? smallSize : bigSize;
      screenHeight = isVertical ? bigSize : smallSize;
    }

    // 高宽度需要为2的倍数
    if ((screenWidth & 1) == 1) {
      // Only a long side taken from an odd cap, such as 1081, can be odd here; every other value
      // is already a multiple of 8.
      screenWidth--;
    }

    if ((screenHeight & 1) == 1) {
      screenHeight--;
    }
    return new Resolution(screenWidth, screenHeight);
  }

  /**
   * 获取编码后的分辨率
   *
   * @param serverWidth  上位机宽
   * @param serverHeight 上位机高
   * @param screenWidth  投屏端宽
   * @param screenHeight 投屏端高
   * @return 编码后的分辨率
   */
  public static Resolution getEncodeResolution(
      int serverWidth,
      int serverHeight,
      int screenWidth,
      int screenHeight
  ) {
    // 设定最小编码分辨率
    if (serverHeight > serverWidth) {
      // 竖屏
      serverWidth = serverWidth < MIN_SERVER_HEIGHT ? MIN_SERVER_HEIGHT : serverWidth;
      serverHeight = serverHeight < MIN_SERVER_WIDTH ? MIN_SERVER_WIDTH : serverHeight;
    } else {
      // 横屏
      serverWidth = serverWidth < MIN_SERVER_WIDTH ? MIN_SERVER_WIDTH : serverWidth;
      serverHeight = serverHeight < MIN_SERVER_HEIGHT ? MIN_SERVER_HEIGHT : serverHeight;
    }

    // The server size now has a floor: portrait sizes are at least 480 wide and 640 tall, and
    // square or landscape sizes are at least 640x480, so for example 320x240 becomes 640x480.
    int encodeWidth;
    int encodeHeight;
    float screenWidthFloat = (float) screenWidth;
    float screenHeightFloat = (float) screenHeight;
    // If the screen is narrower than the server, height is the base side; otherwise width is. For
    // example, a 1000x2000 screen against a 1920x1080 server gives 0.5 < 1.78, so the height is
    // min(2000, 1080) = 1080 before any outLength cap, and the width is 0.5 * 1080 = 540.
    if (screenWidthFloat / screenHeightFloat < (float) serverWidth / (float) serverHeight) {
      // < 目标宽高比，基准边取screenHeight
      encodeHeight = countReferenceLength(screenHeight, serverHeight);
      encodeWidth = (int) (screenWidthFloat / screenHeightFloat * encodeHeight);
    } else {
      // >= 目标宽高比，基准边取screenWidth
      encodeWidth = countReferenceLength(screenWidth, serverWidth);
      encodeHeight = (int) (screenHeightFloat / screenWidthFloat * encodeWidth);
    }

    Resolution encodeResolution = checkEncodeRes(encodeWidth, encodeHeight);
    RLog.d(TAG, "getEncodeResolution, encodeWidth: " + encodeResolution.getWidth() +
        ", encodeHeight: " + encodeResolution.getHeight() +
        ", serverWidth: " + serverWidth +
        ", serverHeight: " + serverHeight +
        ", screenWidth: " + screenWidth +
        ", screenHeight: " + screenHeight);
    return encodeResolution;
  }

  /**
   * 按照最大输出限制和编码器限制来修改编码分辨率
   *
   * @param encodeWidth
   * @param encodeHeight
   * @return
   */
  private static Resolution checkEncodeRes(int encodeWidth, int encodeHeight) {
    // Under MEDIA_CODEC the size is first fitted into the encoder maximum. The maximum width
    // applies to the longer side and the maximum height to the shorter side, keeping the aspect
    // ratio. Each side is then capped at outLength the same way, and both are rounded down to
    // multiples of 8.
    int outLength = ScreenShare.getInstance().getConfig().getOutLength();
    if (ScreenShare.getInstance().getConfig().getMirrorEncodeType() == EncoderType.MEDIA_CODEC) {
      if (encodeWidth > encodeHeight) {
        if (encodeWidth > sMediaCodecSupportMaxRes.getWidth()) {
          // For example, with a maximum of 1920x1088, a 2560x1280 size gets height 1280/2560*1920
          // = 960 and width 1920.
          encodeHeight =
              (int) ((float) encodeHeight / encodeWidth * sMediaCodecSupportMaxRes.getWidth());
          encodeWidth = sMediaCodecSupportMaxRes.getWidth();
        }
        if (encodeHeight > sMediaCodecSupportMaxRes.getHeight()) {
          encodeWidth =
              (int) ((float) encodeWidth / encodeHeight * sMediaCodecSupportMaxRes.getHeight());
          encodeHeight = sMediaCodecSupportMaxRes.getHeight();
        }
      } else {
        if (encodeWidth > sMediaCodecSupportMaxRes.getHeight()) {
          encodeHeight =
              (int) ((float) encodeHeight / encodeWidth * sMediaCodecSupportMaxRes.getHeight());
          encodeWidth = sMediaCodecSupportMaxRes.getHeight();
        }
        if (encodeHeight > sMediaCodecSupportMaxRes.getWidth()) {
          encodeWidth =
              (int) ((float) encodeWidth / encodeHeight * sMediaCodecSupportMaxRes.getWidth());
          encodeHeight = sMediaCodecSupportMaxRes.getWidth();
        }
      }
    }

    // For example, with outLength 1280, a 1920x960 size gets height 960/1920*1280 = 640 and width
    // 1280, so the height check below changes nothing.
    if (encodeWidth > outLength) {
      encodeHeight = (int) ((float) encodeHeight / encodeWidth * outLength);
      encodeWidth = outLength;
    }

    if (encodeHeight > outLength) {
      encodeWidth = (int) ((float) encodeWidth / encodeHeight * outLength);
      encodeHeight = outLength;
    }
    // 宽高对齐8
    encodeWidth &= ~7;
    encodeHeight &= ~7;

    // Rounding down to multiples of 8 can shift the ratio slightly; for example, a width of 540
    // becomes 536.
    return new Resolution(encodeWidth, encodeHeight);
  }

  public static Resolution getEncodeResolution(
      int serverWidth,
      int serverHeight
  ) {
    return getEncodeResolution(serverWidth, serverHeight, SystemUtil.getRealWidth(),
        SystemUtil.getRealHeight());
  }

  /**
   * 计算输出基准边长
   *
   * @param sideA 边A
   * @param sideB 边B
   * @return int
   */
  private static int countReferenceLength(int sideA, int sideB) {
    // The shorter of the two lengths, capped at outLength. For example, 2400 and 1080 with
    // outLength 1280 give 1080.
    int referenceLength = Math.min(sideA, sideB);
    int outLength = ScreenShare.getInstance().getConfig().getOutLength();
    if (referenceLength > outLength) {
      referenceLength = outLength;
    }
    return referenceLength;
  }
  // -----------------------------------------服务端逻辑-------------------------------------------

  /**
   * 修复MediaCodec不支持的奇数分辨率。
   *
   * @param width
   * @param height
   */
  public static Resolution reviseResolution(int width, int height) {
    if (width % 2 != 0) {
      width--;
    }
    if (height % 2 != 0) {
      height--;
    }

    int screenRealWidth = SystemUtil.getRealWidth();
    int screenRealHeight = SystemUtil.getRealHeight();
    // The ratio comes from the real screen; width and height only shape the bounds below.
    double screenRatio = (double) screenRealWidth * 1.0 / (double) screenRealHeight;
    //编码宽高小于竖屏宽高时，因为宽高可能不符合mediacodec的宽高规则，所以需要处理下。
    int maxSupportWidth = maxWidth;
    int maxSupportHeight = maxHeight;
    int fitWidth = width < maxSupportWidth ? width : maxSupportWidth;
    int fitHeight = height < maxSupportHeight ? height : maxSupportHeight;
    // Without known limits, the requested size becomes the bound and both alignments are forced to
    // 16. This also changes what getWidthAlignment and getHeightAlignment return.
    if (maxSupportWidth < 0 || maxSupportHeight < 0) {
      heightAlignment = 16;
      widthAlignment = 16;
      fitWidth = width;
      fitHeight = height;
    }
    //传入的宽高有效时，取传入宽高与支持宽高中的较小值作为上限，否则使用支持的宽高。
    if (width > 0 && height > 0) {
      maxSupportWidth = fitWidth;
      maxSupportHeight = fitHeight;
    }

    int fixWidth;
    int fixHeight;
    if (screenRealHeight <= maxSupportHeight && screenRealWidth <= maxSupportWidth) {
      // 如果竖屏宽高都小于最大宽高，则宽高按编码器要求对齐，直接使用竖屏的宽高
      fixWidth = screenRealWidth - (screenRealWidth % widthAlignment);
      // For example, with alignment 16, a 1080x1920 screen within bounds gets width 1080 - 8 =
      // 1072 above, and its height of 1920 stays.
      fixHeight = screenRealHeight - (screenRealHeight % heightAlignment);
      return new Resolution(fixWidth, fixHeight);
    }
    if (screenRealWidth > maxSupportWidth && screenRealHeight <= maxSupportHeight) {
      // 如果竖屏的宽大于最大宽，高小于最大高，先根据竖屏的宽高比计算出高的像素
      screenRealWidth = maxSupportWidth;
      screenRealHeight = (int) (screenRealWidth / screenRatio);
      // 对齐
      screenRealHeight = screenRealHeight - (screenRealHeight % heightAlignment);
    }
    if (screenRealHeight > maxSupportHeight && screenRealWidth <= maxSupportWidth) {
      // 如果竖屏高大于最大高，宽小于最大宽，先根据宽高比计算出宽的像素
      screenRealHeight = maxSupportHeight;
      screenRealWidth = (int) ((screenRealHeight * screenRatio));
      // 对齐
      screenRealWidth = screenRealWidth - (screenRealWidth % widthAlignment);
    }

    // When both sides are over, width is clamped first; if the derived height is still too tall,
    // height takes the bound and width follows. For example, a 4000x2000 screen (ratio 2) with
    // bounds 1920x900 and alignment 16 gives height 960, which exceeds 900. The height becomes 900
    // and the width 1800, aligned to 1792, and the final step aligns 900 to 896, giving 1792x896.
    if (screenRealHeight > maxSupportHeight && screenRealWidth > maxSupportWidth) {
      // 竖屏宽高都大于最大宽高，然后向宽高最大值靠近
      screenRealWidth = maxSupportWidth;
      screenRealHeight = (int) (screenRealWidth / screenRatio);
      // 对齐
      screenRealHeight = screenRealHeight - (screenRealHeight % heightAlignment);
      if (screenRealHeight > maxSupportHeight) {
        //如果高度超过最大高，先减低高度再计算宽
        screenRealHeight = maxSupportHeight;
        screenRealWidth = (int) (screenRealHeight * screenRatio);
        // 对齐
        screenRealWidth = screenRealWidth - (screenRealWidth % widthAlignment);
      }
    }
    fixWidth = screenRealWidth - (screenRealWidth % widthAlignment);
    fixHeight = screenRealHeight - (screenRealHeight % heightAlignment);
    return new Resolution(fixWidth, fixHeight);
  }

  /**
   * 在子线程中初始化最大编码宽高及对齐值。
   */
  public static void initCodecLimit() {
    // Returns at once; limits read before the task completes are still the defaults.
    ThreadUtils.executeByCached(new ThreadUtils.Task<Boolean>() {
      @Override
      public Boolean doInBackground() throws Throwable {
        ArrayList<MediaCodecInfo> avcCodecInfos = getEncoderCodecInfos();

        // With no AVC encoder, or any exception below, the task fails and onFail only logs it, so
        // the defaults stay.
        if (avcCodecInfos.size() <= 0) {
          throw new RuntimeException("no supported MediaCodecInfo");
        }

        boolean isInitSuc = false;
        for (MediaCodecInfo codecInfo : avcCodecInfos) {
          RLog.d(TAG, "codecInfo.getName() "
              + codecInfo.getName() + " MIME_TYPE=" + MIME_TYPE);
          // Encoders whose name contains "google" are skipped in the first pass. The fallback
          // retries only the first listed encoder, whichever one it is.
          if (codecInfo.getName().contains("google")) {
            RLog.d(TAG, codecInfo.getName() + " break");
            continue;
          }
          isInitSuc = initResolution(codecInfo);
          if (isInitSuc) {
            break;
          }
        }

        if (isInitSuc) {
          RLog.d(TAG, "first init suc");
          // The Boolean result is false after a first-pass success and true after the fallback;
          // onSuccess logs without reading it.
          return false;
        }

        RLog.e(TAG, "first init fail");
        if (!initResolution(avcCodecInfos.get(0))) {
          throw new RuntimeException("final init resolution fail");
        }

        RLog.d(TAG, "final init resolution suc");
        return true;
      }


      @Override
      public void onSuccess(Boolean result) {
        RLog.d(TAG, "initCodecLimit success");
      }

      @Override
      public void onCancel() {

      }

      @Override
      public void onFail(Throwable t) {
        RLog.d(TAG, "initCodecLimit failed");
      }
    });
  }

  private static ArrayList<MediaCodecInfo> getEncoderCodecInfos() {
    MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
    int numCodecs = MediaCodecList.getCodecCount();
    ArrayList<MediaCodecInfo> avcCodecInfos = new ArrayList<>();
    // Filters by name, not by MIME type: the lowercased name must contain "encoder" and either
    // "avc" or "h264". Platform order is kept, so get(0) in the fallback is the first match.
    for (int i = 0; i < numCodecs; i++) {
      MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
      if (!codecInfo.isEncoder()) {
        continue;
      }
      if (!isAvcCodecInfo(codecInfo.getName()) && !isH264CodecInfo(codecInfo.getName())) {
        continue;
      }
      avcCodecInfos.add(codecInfo);
    }
    return avcCodecInfos;
  }

  private static boolean initResolution(MediaCodecInfo codecInfo) {

    // getCapabilitiesForType throws IllegalArgumentException when this codec lacks video/avc, and
    // that exception leaves doInBackground instead of moving on to the next encoder.
    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE);
    MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
    if (null != videoCapabilities) {
      Range<Integer> widths = videoCapabilities.getSupportedWidths();
      widthAlignment = videoCapabilities.getWidthAlignment();
      heightAlignment = videoCapabilities.getHeightAlignment();

      maxWidth = widths.getUpper();
      Range<Integer> support_height = videoCapabilities.getSupportedHeightsFor(maxWidth);
      // maxHeight is the largest height allowed at the maximum width, which can be lower than the
      // codec's overall maximum height.
      maxHeight = support_height.getUpper();

      sMediaCodecSupportMinRes.setWidth(widths.getLower());
      sMediaCodecSupportMinRes.setHeight(support_height.getLower());

      sMediaCodecSupportMaxRes.setWidth(widths.getUpper());
      sMediaCodecSupportMaxRes.setHeight(support_height.getUpper());

      RLog.d(TAG, "supported widths: " + widths);
      RLog.d(TAG, "maxWidth " + maxWidth + " supoorted height = " + support_height);
      RLog.d(TAG, "supported maxWidth " + maxWidth);
      RLog.d(TAG, "supported maxHeight " + maxHeight);
      RLog.d(TAG, "widthAlignment " + widthAlignment);
      RLog.d(TAG, "heightAlignment " + heightAlignment);
      RLog.d(TAG, "initResolution : " + codecInfo.getName() + " suc");
      return true;
    }

    return false;
  }

  private static boolean isAvcCodecInfo(String codecName) {
    String nameLowCase = codecName.toLowerCase();
    return nameLowCase.contains(AVC) && nameLowCase.contains(ENCODER);
  }

  public static boolean isH264CodecInfo(String codecName) {
    String nameLowerCase = codecName.toLowerCase();

    return nameLowerCase.contains(H264) && nameLowerCase.contains(ENCODER);
  }

  /**
   * Returns 0 until initResolution or reviseResolution sets it; the same holds for
   * getWidthAlignment.
   */
  public static int getHeightAlignment() {
    return heightAlignment;
  }

  public static int getWidthAlignment() {
    return widthAlignment;
  }
}
