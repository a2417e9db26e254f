/*
 * Maps Java onto a native std::string, used as the output buffer for DB.get, and copies its bytes
 * back into Java arrays.
 */
package com.google.leveldb;

import com.googlecode.javacpp.BytePointer;
import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.annotation.Cast;
import com.googlecode.javacpp.annotation.Name;

@Name("std::string")
public class StdStringPointer extends Pointer {

  public StdStringPointer() {
    allocate();
  }

  public StdStringPointer(byte[] value) {
    // Copies value.length bytes into the new string; a null array throws here.
    allocate(value, value.length);
  }

  private native void allocate();

  private native void allocate(@Cast("const char*") byte[] value, int length);

  public native int size();

  @Cast("const char*")
  private native BytePointer data();

  /**
   * Reads size() and data() from the same string, so embedded zero bytes are kept.
   */
  public byte[] getBytes() {
    byte[] b = new byte[size()];
    data().get(b);  // Copy.
    return b;
  }
}
