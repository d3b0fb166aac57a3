/*
 * Hosts the Flutter UI with no native behaviour beyond FlutterActivity.
 */
package com.evrebex.led.maxconfig

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {

}
