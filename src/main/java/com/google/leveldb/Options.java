/*
 * Wraps native leveldb::Options. The static block loads the shared library and, if it loaded,
 * builds one Env for the device's API level, which each new Options installs as its env.
 */
package com.google.leveldb;

import com.googlecode.javacpp.Loader;
import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.annotation.MemberGetter;
import com.googlecode.javacpp.annotation.MemberSetter;
import com.googlecode.javacpp.annotation.Namespace;
import com.googlecode.javacpp.annotation.Platform;

@Namespace("leveldb")
@Platform(
		include = { "leveldb/env.h" })
public class Options extends Pointer {

	static {
		String libraryName = Loader.loadLibrary(DB.LIBRARY);
		// When loadLibrary returns null, ANDROID_ENV stays null and new Options get a null env.
		if (libraryName != null) {
			ANDROID_ENV = Env.getAndroidEnv();
		} else {
			ANDROID_ENV = null;
		}
	}

	public Options() {
		allocate();
		// Every instance shares the same single static Env object.
		env(ANDROID_ENV);
	}

	@MemberGetter
	public native boolean create_if_missing();

	@MemberSetter
	public native void create_if_missing(boolean create_if_missing);

	@MemberGetter
	public native int max_open_files();

	@MemberSetter
	public native void max_open_files(int max_open_files);

	@MemberGetter
	public native int write_buffer_size();

	@MemberSetter
	public native void write_buffer_size(int write_buffer_size);

	@MemberSetter
	private native void env(Env env);

	@MemberGetter
	private native Env env();

	@MemberGetter
	public native int block_size();

	@MemberSetter
	public native void block_size(int block_size);

	// Declared without an initializer, so the value set in the earlier static block is not
	// overwritten.
	private static Env ANDROID_ENV;

	private native void allocate();

}
