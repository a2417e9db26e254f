package jp.quatenex.linebrush.android.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Undo history of one bitmap, kept as the areas each stroke changed.
 */
public interface BitmapHistoryManager {
	interface HistoryChangedListener {
		/**
		 * prevLength and nextLength are the steps left to undo and redo; currentType is the
		 * command that changed them, and type its mode.
		 */
		void onHistoryChanged(int prevLength, int nextLength, int currentType, int type);
	}

	void init(Context context, Bitmap bitmap, Canvas canvas);

	void release();

	void reset(int historyMode);

	void clearDirtyArea();

	void addDirtyArea(float left, float top, float right, float bottom);

	void saveDirtyAreaToHistory();

	void moveHistoryBy(int diff);

	boolean isEmpty();
}
