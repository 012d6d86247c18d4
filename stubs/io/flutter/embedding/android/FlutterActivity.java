// Stand-in for Flutter's FlutterActivity (Flutter can't be had here): a plain Activity that shows no Flutter UI.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
