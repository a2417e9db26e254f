/*
 * Wraps native leveldb write options and exposes only the sync flag.
 */
package com.google.leveldb;

import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.annotation.MemberGetter;
import com.googlecode.javacpp.annotation.MemberSetter;
import com.googlecode.javacpp.annotation.Namespace;

@Namespace("leveldb")
public class WriteOptions extends Pointer {

	public WriteOptions() {
		allocate();
	}

	private native void allocate();

	/**
	 * When true, leveldb flushes the write to storage before the call returns, which makes writes
	 * slower but durable.
	 */
	@MemberSetter
	public native void sync(boolean sync);

	@MemberGetter
	public native boolean sync();
}
