// Stand-in for the Flutter engine's FlutterActivity, which no registry serves: a plain Activity.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
