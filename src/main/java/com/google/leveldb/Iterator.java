/*
 * Wraps a native leveldb iterator from DB.newIterator: position it with a Seek call, check Valid,
 * read key and value, then step with Next or Prev.
 */
package com.google.leveldb;

import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.annotation.ByRef;
import com.googlecode.javacpp.annotation.ByVal;
import com.googlecode.javacpp.annotation.Name;
import com.googlecode.javacpp.annotation.Namespace;

@Namespace("leveldb")
public class Iterator extends Pointer {

	public Iterator(Pointer p) {
		super(p);
	}

	public native void Next();

	public native void SeekToFirst();

	public native void SeekToLast();

	@ByVal
	public native Slice key();

	@ByVal
	public native Status status();

	public native boolean Valid();

	public native @ByVal
	Slice value();

	public native void Seek(@ByRef Slice target);

	public void seek(byte[] target) {
		// The target array is copied into native memory only for the duration of the Seek call.
		Slice targetSlice = new Slice(target);
		Seek(targetSlice);
		targetSlice.deallocate();
	}

	public native void Prev();

	/** A method named "delete" is used to delete C++ object. */
	@Name("delete")
	@Namespace
	static native void deallocate(Iterator c);
}
