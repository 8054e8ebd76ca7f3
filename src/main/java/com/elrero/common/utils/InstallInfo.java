/*
 * Finds the app's files directory, falling back to ./target when no Android context is reachable,
 * and creates a state subdirectory there on demand, logging through android.util.Log on Dalvik and
 * to standard output elsewhere.
 */
package com.elrero.common.utils;

import android.util.Log;

import com.elrero.centaur.android.GlobalState;

import java.io.File;

/**
 * Utility class to return install info.
 *
 */
public final class InstallInfo {

  private static final String TAG = "InstallInfo";

  /**
   * Computed once at class load from the java.vm.name property, and it picks the logging path used
   * in getStateDir.
   */
  public static boolean isInDalvik =  "Dalvik".equalsIgnoreCase(System.getProperty("java.vm.name"));

  private InstallInfo() {

  }

  public static File getStateDir() {
    File file = new File(getFilesPath(), "state");
    if (!file.exists()) {
      if (isInDalvik) Log.i(TAG, String.format("Create state directory:%s", file.getAbsolutePath()));
      else System.out.println(String.format("%c:%s:%s Create state directory:%s", 'I', Thread.currentThread().getName(), TAG, file.getAbsolutePath()));
      // A mkdirs failure is only logged and the File is returned anyway, so callers cannot assume
      // it exists.
      if (file.mkdirs()) {
        if (isInDalvik) Log.d(TAG, "Directory created");
        else System.out.println(String.format("%c:%s:%s Directory created", 'D', Thread.currentThread().getName(), TAG));
      } else {
        if (isInDalvik) Log.w(TAG,"Failed to create state directory");
        else System.out.println(String.format("%c:%s:%s Failed to create state directory", 'W', Thread.currentThread().getName(), TAG));
      }
    }
    return file;
  }

  /**
   * Gets the location of the application's files (used for database, assets, etc.).
   */
  public static File getFilesPath() {
    File f;
    try {
      // Any exception from this call selects the relative ./target fallback, resolved against the
      // process working directory.
      f = GlobalState.getContext().getFilesDir();
    } catch (Exception x) {
      // Fall back when no application context is available.
      f = new File("./target");
    }
    return f;
  }

}
