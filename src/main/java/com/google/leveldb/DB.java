/*
 * Wraps a native leveldb database handle. open lets the native Open fill an empty pointer, then
 * either attaches a deallocator or frees the handle and returns null. The byte-array forms of put,
 * get and delete copy each array into a temporary Slice, call the native operation, and deallocate
 * every temporary right after the call. put and delete hand back the native Status, while get
 * returns only the copied value bytes.
 */
package com.google.leveldb;

import android.util.Log;

import com.googlecode.javacpp.Loader;
import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.annotation.ByPtrPtr;
import com.googlecode.javacpp.annotation.ByRef;
import com.googlecode.javacpp.annotation.ByVal;
import com.googlecode.javacpp.annotation.Const;
import com.googlecode.javacpp.annotation.Name;
import com.googlecode.javacpp.annotation.Namespace;
import com.googlecode.javacpp.annotation.Platform;

@Namespace("leveldb")
@Platform(
		include = { "leveldb/db.h", "leveldb/write_batch.h" })
public class DB extends Pointer {

	// Package-visible so that Options loads the same native library before it builds its Env.
	static final String LIBRARY = "jniLevelDB";
	private static final String TAG = "LevelDB";

	static {
		// Loading here links the native methods before any DB method can run.
		Loader.loadLibrary(LIBRARY);
	}

	// Starts as a null pointer, which Open fills through @ByPtrPtr.
	public DB() {
	}

	public DB(Pointer p) {
		super(p);
	}

	/** Open the database with the specified "name". */
	public static DB open(@ByRef Options options, String name) {
		DB db = new DB();

		// On success, Open writes the new native database address into db.
		Status status = Open(options, name, db);
		if (status.ok()) {
			// Registers deallocate(DB), so the C++ object is deleted when this Java wrapper is
			// released.
			return DB.withDeallocator(db);
		} else {
			Log.e(TAG, "Open Error:" + status.toString());
			// The pointer can be null or set after a failure, so it is freed only when set, and
			// the caller gets null.
			if (!db.isNull())
				db.deallocate();

			return null;
		}
	}

	public static Status destroy(String path, @ByRef Options options) {
		return DestroyDB(path, options);
	}

	@ByVal
	public native Status Delete(@ByRef WriteOptions options, @ByRef Slice key);

	private native @ByVal
	Status Delete(@ByRef WriteOptions options,
			@ByRef StdStringPointer key);

	/** Set the database entry for "key" to "value". */
	public Status put(WriteOptions options, byte[] key, byte[] value) {
		// Each Slice holds a native copy of its array that must stay alive through the Put call.
		Slice keySlice = new Slice(key);
		Slice valueSlice = new Slice(value);

		Status s = Put(options, keySlice, valueSlice);

		// release slice
		keySlice.deallocate();
		valueSlice.deallocate();

		return s;
	}

	@ByVal
	public native Status Put(@ByRef WriteOptions options, @ByRef Slice key,
			@ByRef Slice value);

	private native @ByVal
	Status Put(@ByRef WriteOptions options,
			@ByRef StdStringPointer key, @ByRef StdStringPointer value);

	@ByVal
	public native Status Get(@ByRef ReadOptions options, @ByRef Slice key,
			StdStringPointer value);

	// This form consumes the caller's key: it deallocates the Slice after the lookup, so the
	// caller must not reuse it.
	public byte[] get(@ByRef ReadOptions options, Slice key) {
		StdStringPointer valueSlice = new StdStringPointer();

		Get(options, key, valueSlice);

		// release slice
		key.deallocate();

		// Convert to Java byte array
		byte[] data = valueSlice.getBytes();

		// release value slice
		valueSlice.deallocate();

		return data;

	}

	public byte[] get(@ByRef ReadOptions options, byte[] key) {
		Slice keySlice = new Slice(key);
		StdStringPointer valueSlice = new StdStringPointer();

		Get(options, keySlice, valueSlice);

		// release slice
		keySlice.deallocate();

		// Convert to Java byte array
		byte[] data = valueSlice.getBytes();

		// release value slice
		valueSlice.deallocate();

		return data;
	}

	private native @ByVal
	Status Get(@ByRef ReadOptions options, @ByRef StdStringPointer key,
			StdStringPointer value);

	public Status delete(@ByRef WriteOptions options, byte[] key) {
		Slice keySlice = new Slice(key);
		Status status = Delete(options, keySlice);

		keySlice.deallocate();

		return status;
	}

	// Returns a C++ pointer that the caller is responsible for deleting
	private native Iterator NewIterator(@ByRef @Const ReadOptions options);

	public Iterator newIterator(ReadOptions options) {
		Iterator it = NewIterator(options);
		// The native iterator is owned by the returned wrapper and is deleted through
		// Iterator.deallocate when released.
		return Iterator.withDeallocator(it);
	}

	@ByVal
	public native Status Write(@ByRef WriteOptions options, WriteBatch updates);

	@ByVal
	public native static Status Open(@ByRef Options options, String name,
			@ByPtrPtr DB db);

	@Namespace
	private native @ByVal
	static Status DestroyDB(String name, @ByRef Options options);

	/** A method named "delete" is used to delete C++ object. */
	@Name("delete")
	@Namespace
	static native void deallocate(DB db);
}
