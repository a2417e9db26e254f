/*
 * Wraps a leveldb Slice (a pointer and a length) over a native copy of Java bytes, and can copy
 * its contents back out.
 */
package com.google.leveldb;

import com.googlecode.javacpp.BytePointer;
import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.annotation.Cast;
import com.googlecode.javacpp.annotation.Namespace;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Namespace("leveldb")
public class Slice extends Pointer {

	public Slice(byte[] data) {
		this(new BytePointer(data));
	}

	public Slice(ByteBuffer data) {
		// The rewind resets the position to 0, so the pointer covers the buffer from its start and
		// not from its current position.
		this(new BytePointer((ByteBuffer) ((Buffer) data).rewind()));
	}

	private Slice(BytePointer bp) {
		// The length is the BytePointer capacity; for a 5-byte array, size() is 5.
		allocate(bp, bp.capacity());
	}

	public void close() {
		deallocate();
	}

	private native void allocate(@Cast("const char*") BytePointer data,
			int length);

	@Cast("const char*")
	public native BytePointer data();

	public native int size();

	public byte[] getBytes() {
		// Copies size() bytes from native memory into a new Java array.
		byte[] b = new byte[size()];
		data().get(b);
		return b;
	}

	public String toString() {
		byte[] array = getBytes();
		return new String(array);
	}

}
