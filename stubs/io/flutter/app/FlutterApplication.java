// Stand-in for Flutter's FlutterApplication (Flutter can't be had here): a plain Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
