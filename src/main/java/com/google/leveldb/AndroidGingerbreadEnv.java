/*
 * Builds the native leveldb environment declared in the Gingerbread header and binds it to this
 * Java object.
 */
package com.google.leveldb;

import com.googlecode.javacpp.Loader;
import com.googlecode.javacpp.annotation.Namespace;
import com.googlecode.javacpp.annotation.Platform;

@Namespace("leveldb")
@Platform(
		include = "port/env_android_gingerbread.h")
public class AndroidGingerbreadEnv extends Env {

	static {
		Loader.load();
	}

	public AndroidGingerbreadEnv() {
		// Creates the C++ object and stores its address in this pointer.
		allocate();
	}

	private native void allocate();

}
