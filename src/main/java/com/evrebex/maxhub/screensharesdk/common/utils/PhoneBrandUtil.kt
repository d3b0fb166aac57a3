/*
 * Maps the device's reported brand string to a fixed enum of manufacturers, and offers a boolean
 * check for each listed brand. getPhoneBrand lowercases Build.BRAND and compares it with the
 * lowercase constants below. Every is-helper calls getPhoneBrand again and compares the result, so
 * nothing is cached. Brands not listed, and a null brand, come out as Unknown.
 */
package com.evrebex.maxhub.screensharesdk.common.utils

import android.os.Build
import java.util.Locale

object PhoneBrandUtil {
  /**
   * Unknown is the fallback for any brand string that matches none of the constants.
   */
  enum class BrandEnum {
    Huawei,
    Honor,
    Oppo,
    Vivo,
    Xiaomi,
    Meizu,
    Samsung,
    HTC,
    OnePlus,
    Smartisan,
    Sony,
    Qionee,
    Lenovo,
    Nubia,
    Nokia,
    Unknown
  }

  /**
   * The constants are all lowercase because they are compared against the lowercased Build.BRAND;
   * a new brand needs both a constant here and a branch in getPhoneBrand.
   */
  private const val BRAND_HUAWEI = "huawei"
  private const val BRAND_XIAOMI = "xiaomi"
  private const val BRAND_OPPO = "oppo"
  private const val BRAND_VIVO = "vivo"
  private const val BRAND_HONOR = "honor"
  private const val BRAND_SAMSUNG = "samsung"
  private const val BRAND_MEIZU = "meizu"
  private const val BRAND_HTC = "htc"
  private const val BRAND_SONY = "sony"
  private const val BRAND_ZUK = "zuk"
  private const val BRAND_ONEPLUS = "oneplus"
  private const val BRAND_SMARTISAN = "smartisan"
  private const val BRAND_QIONEE = "gionee"
  private const val BRAND_LENOVO = "lenovo"
  private const val BRAND_NUBIA = "nubia"
  private const val BRAND_NOKIA = "nokia"

  fun getPhoneBrand(): BrandEnum {
    // Locale.ROOT keeps lowercasing independent of the user's locale; under a Turkish locale,
    // "XIAOMI" would otherwise lowercase with a dotless i and miss the match. A null brand skips
    // lowercase and falls to the else branch.
    return when (Build.BRAND?.lowercase(Locale.ROOT)) {
      BRAND_HUAWEI -> {
        BrandEnum.Huawei
      }
      BRAND_OPPO -> {
        BrandEnum.Oppo
      }
      BRAND_XIAOMI -> {
        BrandEnum.Xiaomi
      }
      BRAND_VIVO -> {
        BrandEnum.Vivo
      }
      BRAND_HONOR -> {
        BrandEnum.Honor
      }
      BRAND_SAMSUNG -> {
        BrandEnum.Samsung
      }
      BRAND_MEIZU -> {
        BrandEnum.Meizu
      }
      BRAND_ONEPLUS -> {
        BrandEnum.OnePlus
      }
      BRAND_HTC -> {
        BrandEnum.HTC
      }
      BRAND_SONY -> {
        BrandEnum.Sony
      }
      BRAND_SMARTISAN -> {
        BrandEnum.Smartisan
      }
      BRAND_QIONEE -> {
        BrandEnum.Qionee
      }
      BRAND_LENOVO -> {
        BrandEnum.Lenovo
      }
      // Two brand strings lead to Lenovo, so isLenovo is true for both "lenovo" and "zuk" devices.
      BRAND_ZUK -> {
        BrandEnum.Lenovo
      }
      BRAND_NUBIA -> {
        BrandEnum.Nubia
      }
      BRAND_NOKIA -> {
        BrandEnum.Nokia
      }
      else -> {
        // Matching is exact string equality, so a brand string with any extra characters around a
        // known name also lands here.
        BrandEnum.Unknown
      }
    }
  }

  fun isHuawei(): Boolean {
    return getPhoneBrand() == BrandEnum.Huawei
  }

  fun isHonor(): Boolean {
    return getPhoneBrand() == BrandEnum.Honor
  }

  fun isOppo(): Boolean {
    return getPhoneBrand() == BrandEnum.Oppo
  }

  fun isVivo(): Boolean {
    return getPhoneBrand() == BrandEnum.Vivo
  }

  fun isXiaomi(): Boolean {
    return getPhoneBrand() == BrandEnum.Xiaomi
  }

  fun isSamsung(): Boolean {
    return getPhoneBrand() == BrandEnum.Samsung
  }

  fun isMeizu(): Boolean {
    return getPhoneBrand() == BrandEnum.Meizu
  }

  fun isHTC(): Boolean {
    return getPhoneBrand() == BrandEnum.HTC
  }

  fun isOnePlus(): Boolean {
    return getPhoneBrand() == BrandEnum.OnePlus
  }

  fun isSmartisan(): Boolean {
    return getPhoneBrand() == BrandEnum.Smartisan
  }

  fun isQionee(): Boolean {
    return getPhoneBrand() == BrandEnum.Qionee
  }

  fun isLenovo(): Boolean {
    return getPhoneBrand() == BrandEnum.Lenovo
  }

  fun isNubia(): Boolean {
    return getPhoneBrand() == BrandEnum.Nubia
  }

  fun isNokia(): Boolean {
    return getPhoneBrand() == BrandEnum.Nokia
  }
}
