package com.elrero.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.elrero.centaur.android.R;
import com.elrero.common.MiLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Helper methods.
 */
public final class UtilHelper {

  public static final int SEARCH_NOT_FOUND = -1;
  public static final int MAC_HDR_LEN = 0;
  public static final int IP_HDR_LEN = 20;
  public static final int HDR_LEN = 20;

  private static final int IP_ADDR_LEN = 4;
  public static final int IP_PROTO_UDP = 17;
  public static final int UDP_HDR_LEN = 8;

  public static final int DNS_PORT = 53;

  private static final int BUF_SIZE = 8192;

  private UtilHelper() {
  }

  /**
   * Load a native library from an assets folder. The library is copied from the assets to the
   * files folder unless a file of the same size is already there.
   *
   * @param context
   * @param name
   */
  public static void loadLib(Context context, String name) {
    final File file = copyFileFromAssets(context, name);
    if (file != null) {
      // The false argument makes the file readable by all users, not only the owner.
      file.setReadable(true, /* owner only */false);
      System.load(file.getAbsolutePath());
    } else {
      MiLog.e("Util", "Could not find asset : " + name);
    }
  }

  /**
   * Copies an asset into the files folder.
   *
   * @return the copied file, or null on failure
   */
  private static File copyFileFromAssets(Context context, String name) {
    InputStream is = null;
    FileOutputStream fos = null;
    try {
      is = context.getAssets().open(name);
      File outputFile = new File(context.getFilesDir(), name);
      // Size is compared against available(), which for asset streams is assumed to be the full
      // length; a same-size stale file is not replaced.
      if (!outputFile.exists() || outputFile.length() != is.available()) {
        fos = new FileOutputStream(outputFile);

        // Read and write the stream to file
        byte[] buf = new byte[BUF_SIZE];
        int len;

        while ((len = is.read(buf)) != -1) {
          fos.write(buf, 0, len);
        }
      }
      is.close();
      return outputFile;
    } catch (FileNotFoundException fe) {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ioe) {
          ioe.getMessage();
        }
      }
      return null;
    } catch (IOException e) {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ioe) {
          ioe.getMessage();
        }
      }
      return null;
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ioe) {
          ioe.getMessage();
        }
      }
      StringUtils.safeClose(is);
    }
  }

  /**
   * Returns the battery level (as a percentage). This is what you see in the status bar on the
   * phone.
   */
  public static int getBatteryLevelPercent(Context ctx) {
    int percent = -1;
    try {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the last sticky battery broadcast without registering.
        Intent batteryStatus = ctx.registerReceiver(null, ifilter);
        int lvl = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scl = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scale the level to a rounded percentage
        if ((lvl != 0) && (scl != 0)) {
          // For example level 57 and scale 100 give 57.
          percent = Math.round(((float) lvl / scl) * 100);
        }
    } catch (Exception e) {
       
    }
    return percent;

  }

  /** Apply 16-bit checksum for a byte buffer. */
  public static short calculateSimpleChecksum(byte[] buf) {
    long checksum = 0;
    int index = 0;
    int len = buf.length;

    /* Sum up 16-bit words */
    while (len > 1) {
      // Convert 2 bytes to an unsigned 16-bit value
      long data = (buf[index] << 8) & 0xFF00 | buf[index + 1] & 0xFF;
      checksum += data;

      /* If high-order-bit is set, keep only low-order bits and increase checksum by 1 (wraparound) */
      if ((checksum & 0xFFFF0000L) > 0) {
        checksum &= 0x0000FFFFL;
        checksum++;
      }

      /* For next 2 bytes. */
      index += 2;
      len -= 2;
    }

    if (len > 0) {
      /* Pad last byte and increase sum */
      checksum += (buf[index] << 8) & 0xFF00;
      if ((checksum & 0xFFFF0000L) > 0) {
        checksum &= 0x0000FFFFL;
        checksum++;
      }
    }

    // Flip the bits and keep only the low 16 bits
    return (short) ~checksum;
  }

  /**
   * Helper method to display alert dialogs.
   */
  public static void alertDialog(Context context, String title, String msg) {
    final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    dialog.setTitle(title).setIcon(R.drawable.ic_launcher).setMessage(msg).setPositiveButton("Ok",
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialoginterface, int i) {
          }
        }).show();
  }

  /**
   * Check for object equality
   * @param obj1
   * @param obj2
   * @return true if the objects are equal, false otherwise
   */
  public static boolean areEqual(Object obj1, Object obj2) {
    return obj1 == null ? obj2 == null : obj1.equals(obj2);
  }

  /**
   * Raw element-wise comparison; a null element in alist1 throws and is caught as unequal.
   */
  public static boolean areEqual(ArrayList alist1, ArrayList alist2) {
    boolean equal = true;

    if (alist1 == null) {
      if (alist2 != null) {
        equal = false;
      }
    } else if (alist2 == null) {
      if (alist1 != null) {
        equal = false;
      }
    } else {
      try {
        if (alist1.size() != alist2.size()) {
          equal = false;
        } else {
          for (int i = 0; i < alist1.size(); i++) {
            if (!alist1.get(i).equals(alist2.get(i))) {
              equal = false;
              break;
            }
          }
        }
      } catch (Exception e) {
        equal = false;
      }
    }
    return equal;
  }
}
