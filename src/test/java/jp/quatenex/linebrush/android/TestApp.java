package jp.quatenex.linebrush.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.androidquery.callback.BitmapAjaxCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.quatenex.linebrush.android.activity.MainActivity;
import jp.quatenex.linebrush.android.drawing.LevelDBByteBufferBitmapHistoryManager;
import jp.quatenex.linebrush.android.drawing.PaintView;

import mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as a device would and lets its background work finish.
 */
public final class TestApp {
	private TestApp() {
	}

	/**
	 * The history worker outlives a test inside one sandbox, bound to the previous test's
	 * application; each test starts with a worker of its own. External storage is mounted, as on
	 * the device, with the media store stand-in registered. AsyncTasks run as soon as they are executed, so settle finds their results.
	 */
	public static void prepare() throws Exception {
		HandlerThread old = worker();
		if (old != null) old.quit();
		Field f = LevelDBByteBufferBitmapHistoryManager.class.getDeclaredField("sHistoryHandlerThread");
		f.setAccessible(true);
		f.set(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// AQuery's memory cache is static too, and each test's media store numbers from 1 again.
		BitmapAjaxCallback.clearCache();
	}

	public static HandlerThread worker() throws Exception {
		Field f = LevelDBByteBufferBitmapHistoryManager.class.getDeclaredField("sHistoryHandlerThread");
		f.setAccessible(true);
		return (HandlerThread) f.get(null);
	}

	public static ActivityController<MainActivity> startMain() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		settle();
		return controller;
	}

	/** Runs the main looper and the history worker until neither has work left. */
	public static void settle() throws Exception {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			HandlerThread worker = worker();
			if (worker != null && worker.getLooper() != null) {
				final CountDownLatch latch = new CountDownLatch(1);
				new Handler(worker.getLooper()).post(latch::countDown);
				latch.await(10, TimeUnit.SECONDS);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits, settling, until the condition holds. */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			settle();
			Thread.sleep(20);
		}
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** A landscape JPEG, red on the left half and blue on the right. */
	public static void writePicture(File file) throws Exception {
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF0000FF);
		Paint red = new Paint();
		red.setColor(0xFFFF0000);
		new Canvas(b).drawRect(0, 0, 100, 100, red);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	/** Whether each colour channel is within 24 of the expected one, as JPEG and scaling leave it. */
	public static boolean near(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) > 24) return false;
		}
		return true;
	}

	/** Picks the item with the label in the latest list dialog, then settles. */
	public static void pickItem(int label) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.dialog_list);
		int position = 0;
		while (!dialog.getContext().getString(label).equals(list.getAdapter().getItem(position).toString())) position++;
		list.performItemClick(null, position, position);
		settle();
	}

	public static PaintView paintView(MainActivity activity) {
		return (PaintView) activity.findViewById(R.id.paintView);
	}

	/** A finger stroke through the points, 16 ms apart, then settles. */
	public static void stroke(View view, float... xy) throws Exception {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : (i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
			MotionEvent ev = MotionEvent.obtain(down, down + i * 8, action, xy[i], xy[i + 1], 0);
			view.dispatchTouchEvent(ev);
			ev.recycle();
		}
		settle();
	}
}
