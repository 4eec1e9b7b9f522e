/*
 * Hosts the Flutter UI using FlutterActivity's default behavior, overriding nothing.
 */
package com.garbetec.wlyd_flutter_template

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
