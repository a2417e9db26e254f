/*
 * Native leveldb environment handle; getAndroidEnv picks the subclass that matches the running
 * Android API level.
 */
package com.google.leveldb;

import android.os.Build;

import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.annotation.Namespace;

@Namespace("leveldb")
class Env extends Pointer {

	static Env getAndroidEnv() {
		// For example, SDK_INT 8 fails the GINGERBREAD test and passes the FROYO test, giving
		// AndroidFroyoEnv.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return new AndroidGingerbreadEnv();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			return new AndroidFroyoEnv();
		} else {
			return new AndroidEclairEnv();
		}
	}
}
