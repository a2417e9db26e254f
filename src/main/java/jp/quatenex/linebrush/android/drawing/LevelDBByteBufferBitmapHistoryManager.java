/*
 * Keeps an undo and redo history of a drawing bitmap by cutting it into 40-pixel square chunks and
 * storing only the changed chunks in a LevelDB database on a worker thread that all instances
 * share. Main-thread methods snapshot dirty chunks or request moves and send them through
 * CommandManagerHandler, which drops queued commands that a newer command supersedes.
 * HistoryHandlerThread writes or reads the chunks, keeps one array of chunk keys per entry, and
 * replies with chunk pixels that the main handler draws back onto the canvas. The first, current
 * and last indices are mirrored in SharedPreferences, so a restore can rebuild the list from the
 * database keys. init must come first, because it sizes the chunk grid and sends the worker the
 * chunk count that its arrays use.
 */
package jp.quatenex.linebrush.android.drawing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;

import com.google.leveldb.DB;
import com.google.leveldb.Iterator;
import com.google.leveldb.Options;
import com.google.leveldb.ReadOptions;
import com.google.leveldb.Slice;
import com.google.leveldb.Status;
import com.google.leveldb.StdStringPointer;
import com.google.leveldb.WriteBatch;
import com.google.leveldb.WriteOptions;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class LevelDBByteBufferBitmapHistoryManager implements BitmapHistoryManager {
	
	// inner class
	
	private static class CommandManagerHandler extends Handler {
		/**
		 * Counter shared by all instances. Each command sent takes the next value, so a larger id
		 * means a newer command.
		 */
		private static int mLastCommandId = 0;
		/**
		 * Holds the id of the newest command sent for each command kind, indexed by command code.
		 */
		private final static int[] mLastCommandIds = new int[COMMAND_COUNT];
		
		// Initialize in the static block.
		private final static boolean[][] CANCEL_RULE = new boolean[COMMAND_COUNT][];
		static {
			for (int i = 0; i < CANCEL_RULE.length; i++) {
				CANCEL_RULE[i] = new boolean[COMMAND_COUNT];
			}
			// CANCEL_RULE[a][b] true means that sending a removes queued b messages and marks any
			// b already running as stale. Because SLIDE shares SET's code, a newer reset, new
			// entry, slide or release each supersede an older slide.
			CANCEL_RULE[COMMAND_RESET                      ][COMMAND_RESET                     ] = true;
			CANCEL_RULE[COMMAND_RESET                      ][COMMAND_HISTORY_NEW               ] = true;
			CANCEL_RULE[COMMAND_RESET                      ][COMMAND_HISTORY_SET               ] = true;
			CANCEL_RULE[COMMAND_HISTORY_NEW                ][COMMAND_HISTORY_SET               ] = true;
			CANCEL_RULE[COMMAND_HISTORY_SLIDE              ][COMMAND_HISTORY_SET               ] = true;
			CANCEL_RULE[COMMAND_RELEASE                    ][COMMAND_HISTORY_SET               ] = true;
		}
		
		// member
		private final Handler mMainHandler;
		/**
		 * Worker that does the database work. This handler runs on its looper.
		 */
		private final HistoryHandlerThread mHistoryHandlerThread;
		
		private CommandManagerHandler(Handler mainHandler, HistoryHandlerThread historyHandlerThread) {
			super(historyHandlerThread.getLooper());
			
			mMainHandler = mainHandler;
			mHistoryHandlerThread = historyHandlerThread;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Passes this handler so that replies go back to this instance's main handler.
			mHistoryHandlerThread.handleMessage(msg, this);
		}
		
		// Utility methods
		
		private static int getNewCommandId(int commandId) {
			// Runs when a command is sent and records the id under its kind. Example: sending NEW
			// and then SET gives ids n+1 and n+2, and mLastCommandIds[SET] becomes n+2.
			mLastCommandId++;
			mLastCommandIds[commandId] = mLastCommandId;
			return mLastCommandId;
		}
		
		/**
		 * msg.arg1 holds the id given at send time. The message is stale when any kind that
		 * cancels its kind was sent later. Example: a slide gets id 7, then a NEW gets id 8; NEW
		 * cancels SET and 8 > 7, so the slide is stale on both threads.
		 */
		private static boolean isCancellable(Message msg) {
			final int commandId = msg.what;
			final int msgCommandId = msg.arg1;
			
			for (int i = 0; i < CANCEL_RULE.length; i++) {
				if (CANCEL_RULE[i][commandId] && mLastCommandIds[i] > msgCommandId) {
					return true;
				}
			}
			
			return false;
		}
		
		// from Main Thread to Worker Thread
		private void sendToWorkerHandler(int commandId) {
			sendToWorkerHandler(commandId, null, 0);
		}
		
		private void sendToWorkerHandler(int commandId, Object o, int arg2) {
			int msgCommandId = getNewCommandId(commandId);
			
			// Queued messages are removed before they run. Messages that are already running are
			// caught later by isCancellable through the newer id.
			for (int i = 0; i < CANCEL_RULE.length; i++) {
				if (CANCEL_RULE[commandId][i]) {
					removeMessages(i);
				}
			}
      
			// arg1 carries the command id so both threads can test staleness. arg2 and obj travel
			// unchanged.
			Message.obtain(this, commandId, msgCommandId, arg2, o).sendToTarget();
		}
		
		// from Worker Thread to Main Thread
		private void replyToMainHandler(Message msg) {
			// Keeps arg1, so the main thread can check staleness again before it draws.
			Message.obtain(mMainHandler, msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
		}
	}
	
	/**
	 * One chunk: its row-major grid position and its raw pixel bytes. A null buffer means the
	 * chunk is erased.
	 */
	private static class Data {
		private int pos = 0;
		private ByteBuffer buffer;
		
		private Data(int pos, ByteBuffer buffer) {
			this.pos = pos;
			this.buffer = buffer;
		}
		
		private int getPos() {
			return pos;
		}
		
		private ByteBuffer getData() {
			return buffer;
		}
		
		private void clear() {
			// Drops the buffer reference so the pixel memory can be reclaimed once the message is
			// handled.
			buffer = null;
		}
	}
	
	/**
	 * Payload in both directions. first, current and last are absolute entry orders. moveBy is the
	 * step count for a slide, or the number of oldest entries to drop when a new entry is written.
	 */
	private static class HandlerData {
		private final LinkedList<Data> mList = new LinkedList<Data>();
		int first;
		int current;
		int last;
		int moveBy;
		
		private void add(int pos, ByteBuffer buffer) {
			mList.add(new Data(pos, buffer));
		}
		
		private boolean isEmpty() {
			// True only when no chunks came back and every index is zero, as after a restore that
			// found nothing.
			return (mList.isEmpty() && first == 0 && current == 0 && last == 0);
		}
		
		private LinkedList<Data> getDataList() {
			return mList;
		}
		
		private void clear() {
			for (Data data : mList) {
				data.clear();
			}
			mList.clear();
		}
		
		@Override
		public String toString() {
			return "f=" + first + ", c=" + current + ", l=" + last + ", m=" + moveBy;
		}
	}
	
	private static class HistoryHandlerThread extends HandlerThread {
		private static final String PREFERENCE_NAME = "history";
		private static final String PREFERENCE_HISTORY_FIRST = "first";
		private static final String PREFERENCE_HISTORY_CURRENT = "current";
		private static final String PREFERENCE_HISTORY_LAST = "last";
		
		/**
		 * Worker-side history. Index i holds order first+i. Each array maps a chunk position to
		 * the database key of the chunk valid in that entry. A null entry is a blank canvas with
		 * nothing stored.
		 */
		private final LinkedList<long[]> mHistoryList = new LinkedList<long[]>();
		private final Context mContext;
		private final SharedPreferences mPreference;
		/**
		 * Number of chunks in the grid, set by INITIALIZE. It sizes every key array and the
		 * database write buffer.
		 */
		private int mTotalChunkCount;
		
		// for LevelDB
		private DB mDb;
		private ReadOptions mReadOptions;
		private WriteOptions mWriteOptions;
		private WriteBatch mWriteBatch;
		/**
		 * Eight-byte buffer reused for every key slice. It is allocated in dbOpen.
		 */
		private ByteBuffer mKeyByteBuffer;
		
		private HistoryHandlerThread(Context context) {
			super("HistoryManagerThread");
			
			mContext = context;
			mPreference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		
		private void handleMessage(Message msg, CommandManagerHandler commandManager) {
			switch (msg.what) {
			case COMMAND_RESET:
				// arg2 carries the history mode chosen in reset.
				int historyMode = msg.arg2;
				switch (historyMode) {
				case HISTORY_MODE_NEW:
				case HISTORY_MODE_NEW_WITHOUT_CLEAR:
					dbClose();
					// A new history deletes the database files, so no keys from older entries
					// remain.
					DB.destroy(new File(mContext.getFilesDir(), DB_FILE_NAME).getAbsolutePath(), new Options());
					dbOpen();
					
	        // A null obj (NEW) stores one null entry. A full snapshot (NEW_WITHOUT_CLEAR) stores
	        // order 0 holding every chunk.
	        resetHistoryList(msg);
					break;
				case HISTORY_MODE_RESTORE:
					dbClose();
					dbOpen();
					
					// When nothing can be restored, one null entry keeps the list non-empty so the
					// next write has a previous entry.
					if (!restoreHistoryList(msg)) {
						mHistoryList.addLast(null);
					}
					break;
				}
				// Replies in every mode, although the main thread acts only on the restore reply.
				commandManager.replyToMainHandler(msg);
				break;
			case COMMAND_HISTORY_NEW:
				// A cancelled write sends no reply. For this command the main thread only releases
				// the buffers.
				if (writeHistory(msg)) {
					commandManager.replyToMainHandler(msg);
				}
				break;
			case COMMAND_HISTORY_SLIDE:
				if (readHistory(msg)) {
					commandManager.replyToMainHandler(msg);
				}
				break;
			case COMMAND_RELEASE:
				dbClose();
				break;
			case COMMAND_INITIALIZE:
				// arg2 carries the grid's chunk count from init.
				mTotalChunkCount = msg.arg2;
				break;
			}
		}
		
		// for preference
		
		private int getPreferenceHistory(String key) {
			// Returns 0 when the key is missing, which matches a fresh history.
			return mPreference.getInt(key, 0);
		}
		
		private void putPreferenceHistory(int first, int current, int last) {
			final SharedPreferences.Editor editor = mPreference.edit();
			editor.putInt(PREFERENCE_HISTORY_FIRST,   first);
			editor.putInt(PREFERENCE_HISTORY_CURRENT, current);
			editor.putInt(PREFERENCE_HISTORY_LAST,    last);
			
			// commit writes synchronously. apply, available from Gingerbread, writes in the
			// background.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				editor.commit();
			} else {
				editor.apply();
			}
		}
		
		private void putPreferenceHistory(HandlerData handlerData) {
			putPreferenceHistory(handlerData.first, handlerData.current, handlerData.last);
		}
		
		// utility methods
		
		private static long getLongFromTwoInts(final int first32bit, final int last32bit) {
			// The first int is sign-extended, shifted into the high 32 bits and ORed with the
			// second. Example: (3, 5) gives 0x0000000300000005. Positions here are non-negative,
			// so the OR only touches the low half.
			long ret = first32bit;
			ret = (ret << 32) | last32bit;
			return ret;
		}
		
		private static int getFirstIntFromBytes(final byte[] b) {
			// Reads bytes 0 to 3 big-endian, which is the order half that putLong writes first.
			int ret = 0;
			for (int i = 0; i < 4; i++) {
				ret <<= 8;
				ret += (b[i] & 0xff);
			}
			return ret;
		}
		
		private static int getSecondIntFromBytes(final byte[] b) {
			// Reads bytes 4 to 7, which is the position half of the key.
			int ret = 0;
			for (int i = 4; i < 8; i++) {
				ret <<= 8;
				ret += (b[i] & 0xff);
			}
			return ret;
		}
		
		// mode methods
		
		private void resetHistoryList(Message msg) {
			// After the list is cleared, writeHistory adds the first entry.
			mHistoryList.clear();
			writeHistory(msg);
		}
		
		/**
		 * Rebuilds the list by scanning every key in database order, then loads all chunks of the
		 * current entry. Returns false when the work is superseded or the database is empty.
		 */
		private boolean restoreHistoryList(Message msg) {
			final LinkedList<long[]> list = mHistoryList;
			list.clear();
			
			final int first = getPreferenceHistory(PREFERENCE_HISTORY_FIRST);
			int current = getPreferenceHistory(PREFERENCE_HISTORY_CURRENT);
			final int last = getPreferenceHistory(PREFERENCE_HISTORY_LAST);
			final HandlerData handlerData = new HandlerData();
			handlerData.first = first;
			handlerData.current = current;
			handlerData.last = last;
			// Attached before any early return, so the reply always carries indices, even if they
			// are zeros.
			msg.obj = handlerData;
			
			if (CommandManagerHandler.isCancellable(msg)) {
				return false;
			}
			
			long[] chunkIdArray = null;
			final Iterator it = mDb.newIterator(mReadOptions);
			// Big-endian keys sort by order and then by position, so entries arrive oldest first.
			for (it.SeekToFirst(); it.Valid(); it.Next()) {
				final byte[] k    = it.key().getBytes();
				final int order   = getFirstIntFromBytes(k);
				final int position  = getSecondIntFromBytes(k);
				
				// When first is 0 and no key has order 0, the history began with a null entry.
				// Putting it back keeps each list index equal to order minus first.
				if (first == 0 && order > 0) {
					if (list.size() == 0) {
						list.add(null);
					}
				}
				
				// Starts an entry for the first key at or below first, or whenever the order
				// passes the newest built entry. Example: first 0 with keys of orders 1 and 2
				// gives [null], then entry 1 (size 1 <= 1), then entry 2. Keys of order at or
				// below first all fold into one entry, and later keys overwrite earlier ones.
				if ((order <= first && list.size() == 0) || (order > first && list.size() <= order - first)) {
					// a new history entry starts from a copy of the previous one
					final long[] newChunkIdArray = new long[mTotalChunkCount];
					if (chunkIdArray != null) {
						System.arraycopy(chunkIdArray, 0, newChunkIdArray, 0, chunkIdArray.length);
					}
					chunkIdArray = newChunkIdArray;
					list.add(newChunkIdArray);
				}
				
				// A position outside the current grid cannot be stored in the array, so scanning
				// stops and keeps what was already read.
				if (position < chunkIdArray.length) {
					chunkIdArray[position] = getLongFromTwoInts(order, position);
				} else {
					Log.e(TAG, "Unfortunately some recent history was not saved 1. " + position + "<" + chunkIdArray.length);
					break;
				}
			}
			it.deallocate();
			
			if (list.size() == 0) {
				return false;
			}
			
			// When the saved current lies past the newest rebuilt entry, current and last are
			// pulled back to that entry. Example: first 0, current 5 and three entries give
			// current and last of 2.
			if (list.size() <= current - first) {
				final int correctCurrent = list.size() + first - 1;
				current = correctCurrent;
				handlerData.current = correctCurrent;
				handlerData.last = correctCurrent;
				
				Log.e(TAG, "Unfortunately some recent history was not saved 2. " + list.size() + " > " + (current - first));
			}

			final long[] array = list.get(current - first);

			// A null entry is a blank canvas, so the reply carries no chunks.
			if (array == null) {
				return true;
			}
			
			// Loads every position rather than only the differences, so the whole canvas is
			// redrawn from this entry.
			for (int i = 0; i < mTotalChunkCount; i++) {
				if (CommandManagerHandler.isCancellable(msg)) {
					handlerData.clear();
					list.clear();
					return false;
				}
				
				final long chunkId = array[i];
				
				ByteBuffer buffer = null;
				if (chunkId >= 0) {
					buffer = dbGet(chunkId);
				}
				handlerData.add(i, buffer);
			}
			
			return true;
		}
		
		/**
		 * Debug helper. Nothing in this class calls it.
		 */
		private static void dumpHistory(LinkedList<long[]> list) {
			Log.d(TAG, "dumpHistoy list.size=" + list.size());
			
			for (int i = 0; i < list.size(); i++) {
				Log.d(TAG, "order=" + i + ", " + dumpLongArray(list.get(i)));
			}
		}
		
		private static String dumpLongArray(long[] arr) {
			if (arr != null) {
				StringBuilder sb = new StringBuilder();
				// Logs only the first three slots of each entry.
				for (int i = 0; i < 3; i++) {
					sb.append(Long.toHexString(arr[i]));
					sb.append(" ");
				}
				
				return sb.toString();
			}
			return "Empty";
		}
		
		/**
		 * Appends one entry holding the dirty chunks. It first trims either the redo branch or the
		 * oldest entries, then commits all puts and deletes as one batch. Returns false if
		 * superseded partway through.
		 */
		private boolean writeHistory(Message msg) {
			final HandlerData handlerData = (HandlerData) msg.obj;
			
			// A null payload comes only from a NEW reset. The history becomes one blank entry with
			// all indices at 0.
			if (handlerData == null) {
				mHistoryList.addLast(null);
				putPreferenceHistory(0, 0, 0);
				return true;
			}
			
			long[] chunkIdArray = null;
			
			// Drops any operations left in the batch by an earlier cancelled write.
			dbClearBatch();
			
			// Drawing after an undo discards the redo entries. Example: current 3 and last 5
			// remove two tail entries and reuse the array of order 4; last becomes 3, and every
			// key from order 4 on is deleted.
			if (handlerData.current < handlerData.last) {
				final int loop = handlerData.last - handlerData.current;
				for (int i = 0; i < loop; i++) {
					chunkIdArray = mHistoryList.removeLast();
				}
				
				handlerData.last = handlerData.current;
				dbDeleteAfter(getLongFromTwoInts(handlerData.last + 1, 0));
			} else {
				// Otherwise moveBy is the number of oldest entries to drop, and values of zero or
				// less skip the loop. A dropped entry's key that differs from the next entry's key
				// is no longer used by any later entry, so it is deleted. Zero slots are skipped.
				while (handlerData.moveBy-- > 0) {
					final long[] first  = mHistoryList.getFirst();
					final long[] second = mHistoryList.get(1);
					
					if (first != null) {
						for (int j = 0; j < second.length; j++) {
							if (first[j] != 0 && first[j] != second[j]) {
								dbDelete(first[j]);
							}
						}
					}
					
					chunkIdArray = mHistoryList.removeFirst();
					handlerData.first++;
				}
			}
			
			// A fresh array is needed when no entry was removed for reuse.
			if (chunkIdArray == null) {
				chunkIdArray = new long[mTotalChunkCount];
			}
			
			if (mHistoryList.size() > 0) {
				final long[] lastHistory = mHistoryList.getLast();
				if (lastHistory != null) {
					// Starts from the previous entry's keys, so unchanged chunks keep pointing at
					// older orders.
					System.arraycopy(lastHistory, 0, chunkIdArray, 0, chunkIdArray.length);
				}
			}
			
			mHistoryList.addLast(chunkIdArray);

			// Example: last 0 makes the new entry order 1, whose keys are (1 << 32) | position.
			handlerData.last++;
			handlerData.current = handlerData.last;
			
			for (Data data : handlerData.getDataList()) {
				// The check runs for each chunk, so a newer reset can stop a long write. The batch
				// is then left unwritten.
				if (CommandManagerHandler.isCancellable(msg)) {
					handlerData.clear();
					return false;
				}
				
				final int position = data.getPos();
				final long chunkId = getLongFromTwoInts(handlerData.current, position);
				dbPut(chunkId, data.getData());
				chunkIdArray[position] = chunkId;
			}
			
			handlerData.clear();
			
			// The puts and deletes land in the database together.
			dbWriteBatch();
			
			// handlerData now holds the new first, current and last.
			putPreferenceHistory(handlerData);
			
			return true;
		}
		
		/**
		 * Moves current by moveBy and collects only the chunks whose keys differ between the two
		 * entries, so the main thread redraws just those.
		 */
		private boolean readHistory(Message msg) {
			final HandlerData handlerData = (HandlerData) msg.obj;
			
			// Example: current 5 and moveBy -2 give src order 5 and dst order 3, found at list
			// indices 5-first and 3-first.
			final int newCurrent = handlerData.current + handlerData.moveBy;
			final long[] src = mHistoryList.get(handlerData.current - handlerData.first);
			final long[] dst = mHistoryList.get(newCurrent - handlerData.first);
			
			for (int i = 0; i < mTotalChunkCount; i++) {
				final long src_chunkId = (src == null ? 0 : src[i]);
				final long dst_chunkId = (dst == null ? 0 : dst[i]);
				
				// Equal ids mean the chunk is the same in both entries, so only chunks that differ
				// are loaded. A null entry counts as all zeros. Id 0 is also the key of order 0,
				// position 0, which a reset without clearing stores; where no such key exists the
				// chunk gets a null buffer, which the main thread erases to transparent.
				if (src_chunkId == dst_chunkId) {
					continue;
				}
				
				if (CommandManagerHandler.isCancellable(msg)) {
					handlerData.clear();
					return false;
				}
				
				ByteBuffer buffer = null;
				if (dst_chunkId >= 0) {
					buffer = dbGet(dst_chunkId);
				}
				
				handlerData.add(i, buffer);
			}
			
			handlerData.current = newCurrent;
			// Saves the new current so a restore reopens at this step.
			putPreferenceHistory(handlerData);
			
			return true;
		}
		
		// for DB
		
		private Slice newKeySlice(long key) {
			// The shared buffer is rewound and putLong writes eight big-endian bytes. Example:
			// 0x0000000300000005 becomes 00 00 00 03 00 00 00 05.
			mKeyByteBuffer.rewind();
			mKeyByteBuffer.putLong(key);
			return new Slice(mKeyByteBuffer);
		}
		
		private boolean dbOpen() {
			final Options options = new Options();
			options.create_if_missing(true);
			// Twice the bytes of one full grid in ARGB. Example: 240 chunks give 240*40*40*4*2 =
			// 3,072,000 bytes.
			options.write_buffer_size(mTotalChunkCount * BITMAP_CHUNK_SIZE * BITMAP_CHUNK_SIZE * 4 * 2);
			final String path = new File(mContext.getFilesDir(), DB_FILE_NAME).getAbsolutePath();
			mDb = DB.open(options, path);
			
			if (mDb == null) {
				return false;
			}
			
			mReadOptions = new ReadOptions();
			mWriteOptions = new WriteOptions();
			mWriteBatch = new WriteBatch();
			mKeyByteBuffer = ByteBuffer.allocate(8);
			
			return true;
		}
		
		/**
		 * Frees the native objects and nulls the fields, so a second close does nothing. The key
		 * buffer stays allocated.
		 */
		private void dbClose() {
			if (mDb != null) {
				mDb.deallocate();
				mDb = null;
			}
			
			if (mReadOptions != null) {
				mReadOptions.deallocate();
				mReadOptions = null;
			}
			
			if (mWriteOptions != null) {
				mWriteOptions.deallocate();
				mWriteOptions = null;
			}
			
			if (mWriteBatch != null) {
				mWriteBatch.deallocate();
				mWriteBatch = null;
			}
		}
		
		private ByteBuffer dbGet(long key) {
			final Slice keySlice = newKeySlice(key);
			final StdStringPointer valueSlice = new StdStringPointer();
			
			// getting the value and status
			Status status = mDb.Get(mReadOptions, keySlice, valueSlice);
			
			ByteBuffer ret = null;
			// A missing key also gives a non-ok status, so the result is null and the main thread
			// draws that chunk as transparent.
			if (status.ok()) {
				ret = ByteBuffer.wrap(valueSlice.getBytes());
			} else {
				Log.e(TAG, "LevelDB Get Error:" + status.toString());
			}
			
			// deallocate native memory
			keySlice.deallocate();
			valueSlice.deallocate();
			status.deallocate();
			
			return ret;
		}
		
		private void dbPut(long key, ByteBuffer value) {
			final Slice keySlice = newKeySlice(key);
			final Slice valueSlice = new Slice(value);
			
			// queue the put in the write batch
			mWriteBatch.Put(keySlice, valueSlice);
			
			// deallocate native memory
			keySlice.deallocate();
			valueSlice.deallocate();
		}
		
		private void dbDelete(long key) {
			final Slice keySlice = newKeySlice(key);
			
			// queue the delete in the write batch
			mWriteBatch.Delete(keySlice);
			
			// deallocate native memory
			keySlice.deallocate();
		}
		
		/**
		 * Queues a delete for every key at or after startKey in byte order, which covers every
		 * entry whose order is at least the order in startKey. The deletes apply at dbWriteBatch.
		 */
		private void dbDeleteAfter(long startKey) {
			final Slice keySlice = newKeySlice(startKey);
			
			// queue deletes for every key from startKey on
			final Iterator it = mDb.newIterator(mReadOptions);
			for (it.Seek(keySlice); it.Valid(); it.Next()) {
				mWriteBatch.Delete(it.key());
			}
			it.deallocate();
			
			// deallocate native memory
			keySlice.deallocate();
		}
		
		private void dbClearBatch() {
			mWriteBatch.Clear();
		}
		
		private void dbWriteBatch() {
			final Status status = mDb.Write(mWriteOptions, mWriteBatch);
			// The batch is emptied even when the write fails.
			mWriteBatch.Clear();
			if (!status.ok()) {
				Log.e(TAG, "LevelDB Write Error:" + status.toString());
			}
			status.deallocate();
		}
		
		/**
		 * Debug helper that logs every key as hex. Nothing in this class calls it.
		 */
		private void dbDump() {
			final Iterator it = mDb.newIterator(new ReadOptions());
			
			Log.d(TAG, "Dump Start");
			
			for (it.SeekToFirst(); it. Valid(); it.Next()) {
				final byte[] k = it.key().getBytes();
				Log.d(TAG, String.format("key=%02X%02X%02X%02X%02X%02X%02X%02X",
						k[0],k[1],k[2],k[3],k[4],k[5],k[6],k[7]));
			}
			it.deallocate();
			
			Log.d(TAG, "Dump End");
			
		}
	}
	
	// constants
	
	private static final String DB_FILE_NAME  = "leveldb2";
	private static final String TAG           = "LineBrush";
	private static final boolean DEBUG        = false;
	/**
	 * Before Ice Cream Sandwich a 1x1 bitmap is used, otherwise null. release gives it to the
	 * chunk canvas so the canvas no longer targets the recycled bitmap.
	 */
	private static final Bitmap EMPTY_BITMAP  = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) ?
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) : null;
	
	/**
	 * Largest allowed span of last minus first, so up to 21 entries are held.
	 */
	private static final int HISTORY_MAX_SIZE = 20;
	/**
	 * Side length in pixels of each square chunk.
	 */
	private static final int BITMAP_CHUNK_SIZE = 40;

	/**
	 * Message codes. They also index CANCEL_RULE and mLastCommandIds, which is why COMMAND_COUNT
	 * exists.
	 */
	private static final int COMMAND_RESET                      = 0;
	private static final int COMMAND_HISTORY_NEW                = 1;
	private static final int COMMAND_HISTORY_SET                = 2;
	private static final int COMMAND_RELEASE                    = 3;
	private static final int COMMAND_INITIALIZE                 = 4;
	private static final int COMMAND_COUNT                      = 5;
	
	/**
	 * Both slide names use SET's code, so they share its cancel rules and its staleness slot.
	 */
	private static final int COMMAND_HISTORY_SLIDE              = COMMAND_HISTORY_SET;
	private static final int COMMAND_HISTORY_SLIDE_FOR_MOTION   = COMMAND_HISTORY_SET;
	
	/**
	 * History modes, carried in arg2 of a reset.
	 */
	private static final int HISTORY_MODE_NEW                   = 0;
	private static final int HISTORY_MODE_NEW_WITHOUT_CLEAR     = 1;
	private static final int HISTORY_MODE_RESTORE               = 2;
	
	// member
	
	private int mRows;
	private int mCols;
	/**
	 * One flag per chunk, rows by columns. addDirtyArea sets flags and clearDirtyArea clears them.
	 */
	private boolean[][] mDirtyBits;
	
	private Bitmap mChunkBitmap;
	private Canvas mChunkCanvas;
	private Bitmap mTotalBitmap;
	private Canvas mTotalCanvas;
	
	/**
	 * The main thread's copy of the indices. It changes when a new entry is sent and when a reply
	 * is accepted.
	 */
	private int mHistoryListFirst;
	private int mHistoryListCurrent;
	private int mHistoryListLast;
	/**
	 * Sum of slide steps sent but not yet confirmed. A new slide target is the confirmed current
	 * plus this value.
	 */
	private int mHistoryListMoveBy;
	
	private Paint mSrcPaint;
	private boolean mIsHistoryEmpty;
	
	private Handler mMainHandler;
	
	/**
	 * One worker thread for the whole process, created by the first instance.
	 */
	private static HistoryHandlerThread sHistoryHandlerThread;
	private final CommandManagerHandler mCommandManager;
	private final BitmapHistoryManager.HistoryChangedListener mHistoryChangedListener;
	
	// constructor
	
	public LevelDBByteBufferBitmapHistoryManager(final Context context, final BitmapHistoryManager.HistoryChangedListener listener) {
		// The SRC transfer mode copies pixels, alpha included, instead of blending them.
		mSrcPaint = new Paint();
		mSrcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
		// Created without a looper argument, so it runs on the thread that constructs this
		// manager.
		mMainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final HandlerData data = (HandlerData) msg.obj;
				
				// A superseded reply is not drawn, but its buffers are still released below.
				if (!CommandManagerHandler.isCancellable(msg)) {
					switch (msg.what) {
					case COMMAND_RESET:
						switch (msg.arg2) {
						case HISTORY_MODE_RESTORE:
							mHistoryListMoveBy = 0;
							drawHandlerDataToBitmap(data);
							mHistoryListFirst = data.first;
							mHistoryListCurrent = data.current;
							mHistoryListLast = data.last;
							mIsHistoryEmpty = data.isEmpty();
							
							// The previous length is the number of undo steps and the next length
							// is the number of redo steps.
							notifyHistoryChanged(data.current - data.first, data.last - data.current, msg.what, msg.arg2);
							break;
						}
						break;
					case COMMAND_HISTORY_SLIDE:
						drawHandlerDataToBitmap(data);
						mHistoryListFirst = data.first;
						mHistoryListCurrent = data.current;
						mHistoryListLast = data.last;
						mHistoryListMoveBy = 0;
						
						notifyHistoryChanged(data.current - data.first, data.last - data.current, msg.what, 0);
						break;
					default:
						break;
					}
				}
				
				// data is null for the reply to a NEW reset.
				if (data != null) {
					data.clear();
				}
			}
		};
		
		mChunkBitmap = Bitmap.createBitmap(BITMAP_CHUNK_SIZE, BITMAP_CHUNK_SIZE, Bitmap.Config.ARGB_8888);
		mChunkCanvas = new Canvas(mChunkBitmap);
    
		mIsHistoryEmpty = true;
		
		// set listener
		mHistoryChangedListener = listener;
		
		// the worker thread is shared by all instances and started once
		synchronized (LevelDBByteBufferBitmapHistoryManager.class) {
			if (sHistoryHandlerThread == null) {
				sHistoryHandlerThread = new HistoryHandlerThread(context.getApplicationContext());
				sHistoryHandlerThread.start();
			}
		}
		
		// Built after the worker has started, because its looper is needed here.
		mCommandManager = new CommandManagerHandler(mMainHandler, sHistoryHandlerThread);
	}
	
	// private methods
	
	private void drawHandlerDataToBitmap(HandlerData data) {
		// Does nothing after release or before init.
		if (mChunkBitmap != null && mTotalCanvas != null) {
			for (Data chunk : data.getDataList()) {
				final int position = chunk.getPos();
				
				final ByteBuffer buffer = chunk.getData();
				if (buffer == null) {
					mChunkBitmap.eraseColor(Color.TRANSPARENT);
				} else {
					buffer.rewind();
					mChunkBitmap.copyPixelsFromBuffer(buffer);
				}
				
				// Example: with mCols 12, position 27 gives row 2 and column 3, so the chunk is
				// drawn at (120, 80).
				final int rowIndex = position / mCols;
				final int colIndex = position % mCols;

				mTotalCanvas.drawBitmap(mChunkBitmap, colIndex * BITMAP_CHUNK_SIZE,rowIndex * BITMAP_CHUNK_SIZE, mSrcPaint);
			}
		}
	}
	
	private void notifyHistoryChanged(final int prevLength, final int nextLength, final int msgWhat, final int msgArg2) {
		if (mHistoryChangedListener != null) {
			mHistoryChangedListener.onHistoryChanged(prevLength, nextLength, msgWhat, msgArg2);
		}
	}

	// interface methods
	@Override
	public void init(final Context context, final Bitmap bitmap, final Canvas canvas) {
		mTotalBitmap = bitmap;
		mTotalCanvas = canvas;
		
		// Ceiling division. Example: 480x800 gives 12 columns and 20 rows, which is 240 chunks.
		mRows = (mTotalBitmap.getHeight() + BITMAP_CHUNK_SIZE - 1) / BITMAP_CHUNK_SIZE;
		mCols = (mTotalBitmap.getWidth() + BITMAP_CHUNK_SIZE - 1) / BITMAP_CHUNK_SIZE;
		
		mDirtyBits = new boolean[mRows][];
		for (int i = 0; i < mDirtyBits.length; i++) {
			mDirtyBits[i] = new boolean[mCols];
		}
		
		// Tells the worker the chunk count before any entry is written.
		mCommandManager.sendToWorkerHandler(COMMAND_INITIALIZE, null, mRows * mCols);
		
	}

	@Override
	public void release() {
		// RELEASE supersedes pending slides. The worker closes the database after the commands
		// queued ahead of it.
		mCommandManager.sendToWorkerHandler(COMMAND_RELEASE);
		
		// Detaches the canvas before its bitmap is recycled.
		mChunkCanvas.setBitmap(EMPTY_BITMAP);
		mChunkBitmap.recycle();
		mChunkBitmap = null;
		mChunkCanvas = null;
	}
	
	@Override
	public void reset(final int historyMode) {
		mHistoryListFirst = 0;
		mHistoryListCurrent = 0;
		mHistoryListLast = 0;
		mHistoryListMoveBy = 0;
		
		HandlerData data = null;
		
		switch (historyMode) {
		case HISTORY_MODE_NEW:
			mIsHistoryEmpty = true;
			// Reports no undo or redo steps right away.
			notifyHistoryChanged(0, 0, COMMAND_RESET, historyMode);
			break;
		case HISTORY_MODE_NEW_WITHOUT_CLEAR:
			mIsHistoryEmpty = false;
			notifyHistoryChanged(0, 0, COMMAND_RESET, historyMode);
			
			data = new HandlerData();
			// Snapshots the whole canvas whatever the dirty flags are.
			putDirtyAreaToHandlerData(data, true);
			data.first = 0;
			// Set to -1 so the worker's increment makes this entry order 0.
			data.current = -1;
			data.last = -1;
			break;
		case HISTORY_MODE_RESTORE:
			// Nothing is sent for a restore; the worker reads the preferences and the reply sets
			// the indices and emptiness.
			mIsHistoryEmpty = false;
			break;
		}
		
		// A reset removes queued resets, new entries and slides.
		mCommandManager.sendToWorkerHandler(COMMAND_RESET, data, historyMode);
	}

	@Override
	public void clearDirtyArea() {
		for (int row = 0; row < mDirtyBits.length; row++) {
			// Uses row 0's width, since init builds every row with the same width.
			for (int col = 0; col < mDirtyBits[0].length; col++) {
				mDirtyBits[row][col] = false;
			}
		}
	}
	
	@Override
	public void addDirtyArea(float left, float top, float right, float bottom) {
		// Example: left 35.2 and right 81.7 give columns 35/40 = 0 and 82/40 = 2. An edge lying
		// exactly on a boundary also marks the next chunk, up to the clamp below.
		int minCol = (int) FloatMath.floor(left) / BITMAP_CHUNK_SIZE;
		int maxCol = (int) FloatMath.ceil(right) / BITMAP_CHUNK_SIZE;
		int minRow = (int) FloatMath.floor(top) / BITMAP_CHUNK_SIZE;
		int maxRow = (int) FloatMath.ceil(bottom) / BITMAP_CHUNK_SIZE;
		
		// Clamps to the grid. A rectangle wholly outside the grid leaves min above max, and
		// nothing is marked.
		if (minCol < 0) minCol = 0;
		if (maxCol >= mCols) maxCol = mCols - 1;
		if (minRow < 0) minRow = 0;
		if (maxRow >= mRows) maxRow = mRows - 1;
		
		for (int row = minRow; row <= maxRow; row++) {
			for (int col = minCol; col <= maxCol; col++) {
				mDirtyBits[row][col] = true;
			}
		}
	}
	
	private void putDirtyAreaToHandlerData(HandlerData handlerData, boolean forceDirty) {
		for (int row = 0; row < mDirtyBits.length; row++) {			
			for (int col = 0; col < mDirtyBits[0].length; col++) {
				if (!forceDirty && !mDirtyBits[row][col]) {
					continue;
				}

				// Row-major position, the same index that drawHandlerDataToBitmap decodes.
				int pos = mCols * row + col;

				// Drawing the whole bitmap shifted by the chunk origin puts chunk (row, col) at
				// the chunk bitmap's top-left corner.
				mChunkCanvas.drawBitmap(mTotalBitmap, -col * BITMAP_CHUNK_SIZE , -row * BITMAP_CHUNK_SIZE, mSrcPaint);

				// rowBytes times height, which is 160*40 = 6400 bytes for ARGB_8888.
				final ByteBuffer buffer = ByteBuffer.allocate(mChunkBitmap.getRowBytes() * mChunkBitmap.getHeight());
				mChunkBitmap.copyPixelsToBuffer(buffer);
				
				handlerData.add(pos, buffer);
			}
		}
	}

	@Override
	public void saveDirtyAreaToHistory() {
		HandlerData handlerData = new HandlerData();
		putDirtyAreaToHandlerData(handlerData, false);
		
		// The payload carries the indices from before this entry, and the worker increments them
		// itself.
		handlerData.first = mHistoryListFirst;
		handlerData.current = mHistoryListCurrent;
		handlerData.last = mHistoryListLast;

		mHistoryListCurrent++;
		mHistoryListLast = mHistoryListCurrent;
		
		// Example: first 0 and a new last of 21 give moveBy 1, and first becomes 1. Below the cap
		// moveBy is negative and the worker ignores it.
		final int moveBy = mHistoryListLast - mHistoryListFirst - HISTORY_MAX_SIZE;
		if (moveBy > 0) {
			mHistoryListFirst += moveBy;
		}
		handlerData.moveBy = moveBy;
		// Unconfirmed slides are dropped, since a NEW cancels SET.
		mHistoryListMoveBy = 0;
		
		// A new entry leaves no redo steps.
		notifyHistoryChanged(mHistoryListCurrent - mHistoryListFirst, 0, COMMAND_HISTORY_NEW, 0);
		mIsHistoryEmpty = false;
		
		mCommandManager.sendToWorkerHandler(COMMAND_HISTORY_NEW, handlerData, 0);
	}
	
	@Override
	public void moveHistoryBy(int diff) {
		HandlerData handlerData = new HandlerData();
		
		// Example: confirmed current 10, pending -1 and diff -1 give newMoveBy -2 and target 8. A
		// target outside first to last is ignored.
		final int newMoveBy = mHistoryListMoveBy + diff;
		final int newCurrent = mHistoryListCurrent + newMoveBy;
		if ((newCurrent < mHistoryListFirst) || (newCurrent > mHistoryListLast)) {
			return;
		}
		handlerData.first = mHistoryListFirst;
		handlerData.current = mHistoryListCurrent;
		handlerData.last = mHistoryListLast;
		handlerData.moveBy = newMoveBy;
		mHistoryListMoveBy = newMoveBy;

		// arg2 carries diff, but the main handler's slide branch does not read it.
		mCommandManager.sendToWorkerHandler(COMMAND_HISTORY_SLIDE_FOR_MOTION, handlerData, diff);
	}
	
	@Override
	public boolean isEmpty() {
		return mIsHistoryEmpty;
	}
}
