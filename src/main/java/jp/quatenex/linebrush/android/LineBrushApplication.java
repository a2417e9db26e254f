/*
 * Application subclass that, when the process starts and before any activity is created, has
 * Brushes load its brush list using the application context.
 */
package jp.quatenex.linebrush.android;

import android.app.Application;

import jp.quatenex.linebrush.android.drawing.Brushes;

public class LineBrushApplication extends Application {
    public static final String TAG = "LineBrush";
    public static final boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Brushes.loadBrushList(getApplicationContext());
    }
}
