/*
 * Wraps a native leveldb WriteBatch that collects puts and deletes, which DB.Write applies
 * together.
 */
package com.google.leveldb;

import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.annotation.ByRef;
import com.googlecode.javacpp.annotation.Namespace;
import com.googlecode.javacpp.annotation.Platform;

@Namespace("leveldb")
@Platform(
		include = { "leveldb/write_batch.h" })
public class WriteBatch extends Pointer {

	public WriteBatch() {
		allocate();
	}

	private native void allocate();

	public native void Clear();

	public native void Put(@ByRef Slice key, @ByRef Slice value);

	// Both Slices are freed right after Put, which relies on the batch keeping its own copy of the
	// bytes.
	public void put(byte[] k, byte[] v) {
		Slice keySlice = new Slice(k);
		Slice valueSlice = new Slice(v);

		Put(keySlice, valueSlice);

		keySlice.deallocate();
		valueSlice.deallocate();
	}

	public native void Delete(@ByRef Slice key);

	public void delete(byte[] k) {
		Slice keySlice = new Slice(k);

		Delete(keySlice);

		keySlice.deallocate();
	}
}
