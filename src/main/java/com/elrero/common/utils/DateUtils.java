package com.elrero.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.elrero.common.MiLog;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Various DateUtils methods
 */
public final class DateUtils {

  private static final String TAG = "DateUtils";

  /**
   * Created lazily on first use; the wrapped SimpleDateFormat objects are not thread-safe, so the
   * format methods that use them are synchronized.
   */
  private static DateUtils instance;

  /**
   * Short log-style pattern, e.g. 0 ms formats as "01-01 00:00:00.000" in UTC.
   */
  private String timePattern = "MM-dd HH:mm:ss.SSS";
  private String fullPattern = "EEE MMM d HH:mm:ss zzzz yyyy";

  private DateFormat utcTimeFormat;
  private DateFormat fullTimeFormat;
  private DateFormat localTimeFormat;

  private DateUtils() {
    utcTimeFormat = new SimpleDateFormat(timePattern);
    // Neither formatter is given a Locale, so day and month names in fullPattern follow the
    // default locale.
    fullTimeFormat = new SimpleDateFormat(fullPattern);
    utcTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
    fullTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));

    localTimeFormat = new SimpleDateFormat(timePattern);
    // The default zone is captured once; a later zone change on the device is not reflected.
    localTimeFormat.setTimeZone(TimeZone.getDefault());
  }

  /**
   * Take a timeInMillis date and formats it into a short UTC date format.
   *
   * @param timeInMillis
   *          the time to be converted.
   * @return returns the String of the shortened logged time.
   */
  public static synchronized String formatUTCTime(long timeInMillis) {
    if (instance == null) {
      instance = new DateUtils();
    }
    return instance.utcTimeFormat.format(new Date(timeInMillis));
  }

  public static synchronized String formatLocalTime(long timeInMillis) {
    if (instance == null) {
      instance = new DateUtils();
    }
    return instance.localTimeFormat.format(new Date(timeInMillis));
  }

  public static synchronized String formatDateTime(long timeInMillis) {
    if (instance == null) {
      instance = new DateUtils();
    }
    return instance.fullTimeFormat.format(new Date(timeInMillis));
  }

  /**
   * Formats the current time in the device's default zone and locale; an invalid pattern throws
   * IllegalArgumentException.
   */
  public static String getDate(String dateFormat) {
    final Calendar calendar = Calendar.getInstance();
    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
    return simpleDateFormat.format(calendar.getTime());
  }

  public static String getDate(String dateFormat, long timeInMillis) {
    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
    // Passing a long to format works because DateFormat accepts Number values as epoch
    // milliseconds.
    return simpleDateFormat.format(timeInMillis);
  }

  /**
   * Uses the modification time of the APK's manifest entry as the build time; returns 0 when it
   * cannot be read.
   */
  public static long getBuildDate(Context context) {
    long timeStamp = 0;

    try {
      ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
      MiLog.i(TAG, "loading " + applicationInfo.sourceDir);
      ZipFile zf = new ZipFile(applicationInfo.sourceDir);
      ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
      // An APK without a manifest entry has no build time, so 0 stays.
      if (ze != null) {
        timeStamp = ze.getTime();
      }
      zf.close();
    } catch (IOException e) {
      MiLog.e(TAG, "getBuildDate: " + e.getMessage());
    } catch (PackageManager.NameNotFoundException e) {
      MiLog.e(TAG, "getBuildDate not found: " + e.getMessage());
    }

    return timeStamp;
  }

}
