/*
 * Wraps native leveldb read options and exposes only the fill_cache flag.
 */
package com.google.leveldb;

import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.annotation.MemberGetter;
import com.googlecode.javacpp.annotation.MemberSetter;
import com.googlecode.javacpp.annotation.Namespace;

@Namespace("leveldb")
public class ReadOptions extends Pointer {

	public ReadOptions() {
		allocate();
	}

	private native void allocate();

	/**
	 * False asks leveldb not to cache blocks read for this operation, which suits bulk scans.
	 */
	@MemberSetter
	public native void fill_cache(boolean fill_cache);

	@MemberGetter
	public native boolean fill_cache();

}
