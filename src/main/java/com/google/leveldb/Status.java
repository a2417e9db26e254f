/*
 * Wraps a native leveldb Status that reports an operation's outcome and can describe it as a
 * string.
 */
package com.google.leveldb;

import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.annotation.Namespace;
import com.googlecode.javacpp.annotation.StdString;

@Namespace("leveldb")
public class Status extends Pointer {

	public Status() {
		allocate();
	}

	private native void allocate();

	public native boolean ok();

	public native boolean IsNotFound();

	public native boolean IsCorruption();

	public native boolean IsIOError();

	@StdString
	private native String ToString();
	
	/**
	 * Converts the native std::string message to a Java String.
	 */
	public String toString() {
		return this.ToString();
	}

}
