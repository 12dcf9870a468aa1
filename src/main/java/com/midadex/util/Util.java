package com.midadex.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/** Small helpers for the external filter servlet. */

public class Util {
  /** Returns the list's strings as an array, in order. */
  public static String[] listToStrArray(List list) {
    return (String[])list.toArray(new String[list.size()]);
  }

  /** Writes an unsigned 32-bit number in 4 bytes, most significant first. */
  public static void writeUInt(DataOutputStream os, long value) throws IOException {
    // Casting keeps the low 32 bits, so 4294967295 is written as ff ff ff ff.
    os.writeInt((int)value);
  }

  /** Returns the date as a C time_t: whole seconds since 1970-01-01 UTC. */
  public static long dateToTimeT(Date date) {
    // Division truncates toward zero, so -1500 ms gives -1.
    return date.getTime() / 1000;
  }
}
