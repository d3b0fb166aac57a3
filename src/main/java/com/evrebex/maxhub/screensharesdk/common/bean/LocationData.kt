package com.evrebex.maxhub.screensharesdk.common.bean

/**
 * Response of ApiService.getLocationCode ("ip/rest"). Nothing reads its fields yet, so it holds
 * none; add properties named as the response's JSON keys when a caller needs them.
 */
class LocationData
