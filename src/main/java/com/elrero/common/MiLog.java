package com.elrero.common;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.elrero.centaur.android.GlobalState;
import com.elrero.common.utils.DateUtils;
import com.elrero.common.utils.InstallInfo;
import com.elrero.common.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A simple wrapper around android.util.Log; except this one also writes to an internal log
 * file in the storage space.
 */
public final class MiLog {
    public static final String MI_DEFAULT_LOG_FILE_NAME = "log";
    public static final String MI_DEFAULT_LOG_FILE_EXT = "txt";
    public static final String MI_DEFAULT_PCAP_FILE_NAME = "capture";
    public static final String MI_DEFAULT_PCAP_FILE_EXT = "pcap";
    public static final int KMI_LOG_DEFAULT_MAX_NUM_LOGS = 8;
    public static final int KMI_LOG_DEFAULT_MAX_LOG_SIZE = 512 * 1024;
    public static final int KMI_LOG_DEFAULT_MAX_NUM_PCAPS = 10;
    public static final int KMI_LOG_DEFAULT_MAX_PCAP_SIZE = 2 * 1024 * 1024;
    private static final String TAG = "MiLog";
    private static final String REPLACEMENT_STRING = "***removed***";
    private static final char C_VERBOSE = 'V';
    private static final char C_DEBUG = 'D';
    private static final char C_INFO = 'I';
    private static final char C_WARN = 'W';
    private static final char C_ERROR = 'E';

    /**
     * Indexed directly by the numeric level passed to writeALog, so the position of each letter
     * must match the level constants (VERBOSE=2 gives 'V', ERROR=6 gives 'E'). Slots 0 and 1 hold
     * 'U' because no level uses those values.
     */
    private static final char[] C_LOGLEVEL = {'U', 'U', C_VERBOSE, C_DEBUG, C_INFO, C_WARN, C_ERROR};

    /**
     * Logcat messages are split into pieces of at most this many characters, so a long message
     * shows up as several consecutive entries with the same tag and level.
     */
    private static final int ANDROID_LOG_MESSAGE_CHUNK_SIZE = 2000;

    public static final int UNDEFINED = -1;
    public static final int ASSERT = 7;
    public static final int ERROR = 6;
    public static final int WARN = 5;
    public static final int INFO = 4;
    public static final int DEBUG = 3;
    public static final int VERBOSE = 2;
    private static final int DEFAULT_LEVEL = DEBUG;
    private static volatile int logLevel = DEFAULT_LEVEL;

    public static final int TV_OFF = 0;
    public static final int TV_MIN = 1;
    public static final int TV_ALL = 2;
    public static int logTraffic = TV_OFF;

    public static Boolean logInUTC = true;
    private static volatile Boolean outputToLogcat = false;
    private static volatile int defaultMaxLogSize = KMI_LOG_DEFAULT_MAX_LOG_SIZE;
    private static volatile int defaultMaxNumLogs = KMI_LOG_DEFAULT_MAX_NUM_LOGS;
    private static volatile int defaultMaxPcapSize = KMI_LOG_DEFAULT_MAX_PCAP_SIZE;
    private static volatile int defaultMaxNumPcaps = KMI_LOG_DEFAULT_MAX_NUM_PCAPS;
    private static final int BUFFER_SIZE = 1024;

    private static final Object SYNCH_LOCK = new Object();
    private static final Object SYNCH_PCAP_LOCK = new Object();

    // Fake ethernet headers prepended to the captured IP packets
    private static final byte[] ETHERNET_OUTGOING = {
        0x0E, 0x0E, 0x0E, 0x0E, 0x0E,
        0x0E, // destination MAC
        0x46, 0x7F, 0x11, 0x11, 0x11,
        0x11, // source MAC
        0x08, 0x00 // frame type (IP packet)
    };

    /**
     * Incoming and outgoing headers differ only in their destination bytes, which lets a capture
     * viewer tell the direction apart. Both are 14 bytes long, so the record sizes in
     * writePCAPPacket add the length of either.
     */
    private static final byte[] ETHERNET_INCOMING = {
        0x0D, 0x0D, 0x0D, 0x0D, 0x0D,
        0x0D, // destination MAC
        0x46, 0x7F, 0x11, 0x11, 0x11,
        0x11, // source MAC
        0x08, 0x00 // frame type (IP packet)
    };

    /**
     * This is 24 bytes, all little-endian. readPCAPPacket skips exactly this length, so any change
     * to the header size also moves where every packet record starts.
     */
    private static byte[] PCAP_GLOBAL_HEADER = {
        (byte) 0xd4, (byte) 0xc3, (byte) 0xb2, (byte) 0xa1, // Magic number
        0x02, 0x00, // Major version number
        0x04, 0x00, // Minor version number
        0x00, 0x00, 0x00, 0x00, // GMT to local correction
        0x00, 0x00, 0x00, 0x00, // Accuracy of timestamps
        (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, // Max_length of captured packets
        0x01, 0x00, 0x00, 0x00, // Data link type -- Ethernet

        // each packet record then has 4 bytes each of epoch seconds, microseconds,
        // captured data size, actual data size; followed by the actual data
    };

    /**
     * no instantiation.
     */
    private MiLog() {
    }

    /**
     * Retrieve the path to the log file.
     *
     * @return a String containing the path to the log file.
     */
    public static String getLogPath() {
        return new File(InstallInfo.getStateDir(), MI_DEFAULT_LOG_FILE_NAME + '.'
                + MI_DEFAULT_LOG_FILE_EXT).getAbsolutePath();
    }

    /**
     * Retrieve the path to the PCAP file.
     *
     * @return a String containing the path to the PCAP file.
     */
    public static String getPCAPPath() {
        return new File(InstallInfo.getStateDir(), MI_DEFAULT_PCAP_FILE_NAME + '.'
                + MI_DEFAULT_PCAP_FILE_EXT).getAbsolutePath();
    }

    /**
     * Retrieve the pcap file.
     *
     * @return pcap file.
     */
    public static File getPCAPFile() {
        return new File(InstallInfo.getStateDir(), MI_DEFAULT_PCAP_FILE_NAME + '.' + MI_DEFAULT_PCAP_FILE_EXT);
    }

    /**
     * Enables logging to logcat output
     * @param toLogcat
     */
    public static void setOutputToLogcat(Boolean toLogcat) {
        outputToLogcat = toLogcat;
    }

    /**
     * Log an error message.
     *
     * The message is only logged when the current logging level is ERROR or higher.
     *
     * @param tag the tag of the message.
     * @param str the error message.
     */
    public static void e(final String tag, final String str) {
        // Levels grow with severity, so a message is written when its level is at or above the
        // threshold. Both the logcat and the file outputs are gated by the same check.
        if (ERROR >= logLevel) {
            final String concatStr = obscureSensitiveData(str);

            // this one is for Dalvik environment
            writeALog(ERROR, tag, concatStr);

            // this one is for MiLog
            writeMiLog(C_ERROR, tag, concatStr);
        }
    }

    /**
     * Log a warning message.
     *
     * The message is only logged when the current logging level is WARN or higher.
     *
     * @param tag the tag of the message.
     * @param str the warning message.
     */
    public static void w(final String tag, final String str) {
        if (WARN >= logLevel) {
            final String concatStr = obscureSensitiveData(str);

            // this one is for Dalvik environment
            writeALog(WARN, tag, concatStr);

            // this one is for MiLog
            writeMiLog(C_WARN, tag, concatStr);
        }
    }

    /**
     * Log a information message.
     *
     * The message is only logged when the current logging level is INFO or higher.
     *
     * @param tag the tag of the message.
     * @param str the information message.
     */
    public static void i(final String tag, final String str) {
        if (INFO >= logLevel) {
            final String concatStr = obscureSensitiveData(str);

            // this one is for Dalvik environment
            writeALog(INFO, tag, concatStr);

            // this one is for MiLog
            writeMiLog(C_INFO, tag, concatStr);
        }
    }

    /**
     * Log debug message.
     *
     * The message is only logged when the current logging level is DEBUG or higher.
     *
     * @param tag the tag of the message.
     * @param str the debug message.
     */
    public static void d(final String tag, final String str) {
        if (DEBUG >= logLevel) {
            final String concatStr = obscureSensitiveData(str);

            // this one is for Dalvik environment
            writeALog(DEBUG, tag, concatStr);

            // this one is for MiLog
            writeMiLog(C_DEBUG, tag, concatStr);
        }
    }

    /**
     * Log a verbose message.
     *
     * The message is only logged when the current logging level is VERBOSE.
     *
     * @param tag the tag of the message.
     * @param str the verbose message.
     */
    public static void v(final String tag, final String str) {
        if (VERBOSE >= logLevel) {
            final String concatStr = obscureSensitiveData(str);

            // this one is for Dalvik environment
            writeALog(VERBOSE, tag, concatStr);

            // this one is for MiLog
            writeMiLog(C_VERBOSE, tag, concatStr);
        }
    }

    /**
     * Log a force information message.
     *
     * The message is always logged.
     *
     * @param tag the tag of the message.
     * @param str the information message.
     */
    public static void f(final String tag, final String str) {
        // we won't write this to Dalvik side

        final String concatStr = obscureSensitiveData(str);

        // this one is for MiLog
        writeMiLog(C_INFO, tag, concatStr);
    }

    private static void writeALog(int iALogLevel, final String tag, final String str) {

        // The file log is written regardless of this flag. This method only covers the console or
        // logcat copy.
        if (outputToLogcat) {
            // System.out is only used outside Dalvik
            if (!InstallInfo.isInDalvik) {

                // Outside Dalvik there is no logcat, so the message goes to standard output with
                // the same fields as the file line.
                final String concatStr = String.format("%s:%c:%d:%s:%s: %s %n",
                        (logInUTC ? DateUtils.formatUTCTime(System.currentTimeMillis()) : DateUtils.formatLocalTime(System
                                .currentTimeMillis())), C_LOGLEVEL[iALogLevel], Thread.currentThread().getId(),
                        Thread.currentThread().getName(), tag, str);

                // write in a single line
                System.out.println(concatStr);

            } else {
                final List<String> split_msgs = StringUtils.splitInChunks(str, ANDROID_LOG_MESSAGE_CHUNK_SIZE);
                if (split_msgs != null) {
                    for (String split_msg : split_msgs) {
                        // log the sub strings
                        Log.println(iALogLevel, tag, split_msg);
                    }
                }
            }
        }
    }

    /**
     * Log an exception error.
     *
     * The message is only logged when the current logging level is ERROR or higher.
     *
     * @param tag the tag of the message.
     * @param ex the Exception object.
     */
    public static void reportException(final String tag, final Throwable ex) {
        // The cause is logged as a separate entry in addition to the full trace, so it shows up
        // under its own "Caused by" marker.
        final String concatStr = Log.getStackTraceString(ex);
        MiLog.e(tag, "CAUGHT_EXCEPTION_REPORT: " + concatStr);
        final Throwable cause = ex.getCause();
        if (cause != null) {
            final String causeStr = Log.getStackTraceString(cause);
            MiLog.e(tag, "Caused by: " + causeStr);
        }
    }

    /**
     * Returns whether current logging level is DEBUG or higher (more verbose).
     *
     * @return true if the current logging level is DEBUG or higher; false otherwise.
     */
    public static boolean isDebugEnabled() {
        // Lower numbers are more verbose, so DEBUG is enabled whenever the threshold is DEBUG or
        // VERBOSE.
        return (logLevel <= DEBUG);
    }

    /**
     * Returns whether current logging level is VERBOSE or higher.
     *
     * @return true if the current logging level is VERBOSE or higher; false otherwise.
     */
    public static boolean isVerboseEnabled() {
        return (logLevel <= VERBOSE);
    }

    /**
     * Remove string characters between two delimiters. The string may contain multiple multiple sets of the delimiters
     * before and after the characters need removed. If the ending delimiter is null or empty, then all chars to the
     * EOL are removed. If the starting delimiter is not found in the string then the original string is returned.
     *
     * @param str the string to modify
     * @param beginningDelimiter the string before the chars that are going to be removed
     * @param endingDelimiter the string after the chars that are going to be removed
     * @return the new string with the characters removed
     */
    private static String obscureCharacters(final String str, final String beginningDelimiter, final String endingDelimiter) {

        // check if there is nothing to do
        if (str == null || beginningDelimiter == null || str.indexOf(beginningDelimiter) == -1) {
            return str;
        }

        StringBuffer workingStr = new StringBuffer(str);
        int beginIndex = 0;

        do {
            // insert the replacement string between the two delimiters
            beginIndex = workingStr.indexOf(beginningDelimiter, beginIndex);
            if (beginIndex == -1) {
                break; // no more beginning delimiters
            }
            beginIndex = beginIndex + beginningDelimiter.length();
            if (beginIndex >= workingStr.length()) {
                break; // end of string
            }

            int endIndex = -1;
            if (endingDelimiter != null && !endingDelimiter.equals("")) {
                endIndex = workingStr.indexOf(endingDelimiter, beginIndex);
            }
            else {
                endIndex = workingStr.indexOf("\n", beginIndex);
                if (endIndex < 0) {
                    endIndex = workingStr.length();
                }
            }
            if (endIndex == -1) {
                break; // no ending delimiter
            }

            // replace the characters with a replacement string
            workingStr.replace(beginIndex, endIndex, REPLACEMENT_STRING);
            beginIndex = beginIndex + REPLACEMENT_STRING.length();
        } while (beginIndex < workingStr.length());

        return workingStr.toString();
    }

    /**
     * Hook for sanitizing log messages. Currently the message is returned unchanged.
     *
     * @param fullSource the string to be sanitized
     * @return the sanitized string.
     */
    public static String obscureSensitiveData(final String fullSource) {
        // Every log method passes through here before writing. Whatever this returns is exactly
        // what reaches both logcat and the file.
        return fullSource;
    }

    /**
     * Creates the default PCAP file, overwriting any previous one, and writes the global header.
     */
    public static void createPCAPFile() {
        createPCAPFile(getPCAPPath());
    }

    /**
     * Synchronizes on the class rather than on SYNCH_PCAP_LOCK, so it serializes only with other
     * static synchronized methods. The packet write that takes an explicit path holds no lock at
     * all.
     */
    public synchronized static void createPCAPFile(final String pcappath) {

        FileOutputStream pcapstream = null;
        try {

            // Opening with append=false truncates any existing capture at this path before the
            // header is written.
            pcapstream = new FileOutputStream(pcappath, false);
            // create new file,starting overwriting the previous capture file

            pcapstream.write(PCAP_GLOBAL_HEADER);

            pcapstream.flush();

        } catch (Exception wex) {
            MiLog.e(TAG, "error creating pcap: " + wex.getMessage());
        } finally {
            try {
                if (pcapstream != null) {
                    pcapstream.close();
                }
            } catch (IOException e) {
                MiLog.e(TAG, "error closing pcap: " + e.getMessage());
            }
        }
    }

    /**
     * Writes a packet to the default PCAP file.
     */
    public static void writePCAPPacket(ByteBuffer packetBuffer, int actualLength, boolean outgoing) {
        // Rotation, header creation and the packet append happen under one lock, so two writers
        // cannot both rotate or interleave record bytes in the default file.
        synchronized (SYNCH_PCAP_LOCK) {

            // rotateLogs returns true both when the file was just rotated away and when it does
            // not exist yet. Either way a fresh file with the global header is written before the
            // first packet record is appended.
            if (rotateLogs(getPCAPFile(), defaultMaxPcapSize, defaultMaxNumPcaps, MI_DEFAULT_PCAP_FILE_NAME,
                    MI_DEFAULT_PCAP_FILE_EXT)) {
                createPCAPFile();
            }
            writePCAPPacket(getPCAPPath(), packetBuffer, actualLength, outgoing);
        }
    }

    /**
     * Writes a packet to a file in PCAP format. The file is opened and closed for each packet.
     */
    public static void writePCAPPacket(String pcappath, ByteBuffer packetBuffer, int actualLength, boolean outgoing) {

        FileOutputStream pcapstream = null;
        try {
            // snaplen is the number of packet bytes actually stored. actualLength is still
            // recorded as the original size, so a viewer can tell that a packet was cut short.
            final int snaplen = GlobalState.snapshotLength(actualLength);
            pcapstream = new FileOutputStream(pcappath, true); // append to file
            final long timeMillis = System.currentTimeMillis();
            // Each field uses its own 4-byte little-endian buffer so the record layout matches the
            // global header's byte order.
            ByteBuffer bTsSec = ByteBuffer.allocate(4);
            // The timestamp is split into whole seconds and leftover microseconds. For example,
            // 1500123 ms gives 1500 seconds and (123 * 1000) = 123000 microseconds.
            bTsSec.order(ByteOrder.LITTLE_ENDIAN).putInt((int) (timeMillis / 1000));
            pcapstream.write(bTsSec.array(), 0, 4);

            ByteBuffer bTsUsec = ByteBuffer.allocate(4);
            bTsUsec.order(ByteOrder.LITTLE_ENDIAN).putInt((int) (timeMillis % 1000) * 1000);
            pcapstream.write(bTsUsec.array(), 0, 4);

            ByteBuffer bCapturedDataSize = ByteBuffer.allocate(4);
            // The 14 added bytes are the fake ethernet header written just before the packet data.
            // For example, snaplen 100 is recorded as 114.
            bCapturedDataSize.order(ByteOrder.LITTLE_ENDIAN).putInt(snaplen + ETHERNET_OUTGOING.length); // include fake ethernet
            pcapstream.write(bCapturedDataSize.array(), 0, 4);

            ByteBuffer bActualDataSize = ByteBuffer.allocate(4);
            bActualDataSize.order(ByteOrder.LITTLE_ENDIAN).putInt(actualLength + ETHERNET_OUTGOING.length); // include fake ethernet
            pcapstream.write(bActualDataSize.array(), 0, 4);

            pcapstream.write(outgoing ? ETHERNET_OUTGOING : ETHERNET_INCOMING);

            // Bytes are written from the buffer's current position, and the position is not
            // advanced. The buffer needs an accessible backing array, and at least snaplen bytes
            // must remain after the position.
            pcapstream.write(packetBuffer.array(), packetBuffer.position(), snaplen);

            pcapstream.flush();

        } catch (Exception wex) {
            MiLog.e(TAG, "error writing pcap: " + wex.getMessage());
        } finally {
            try {
                if (pcapstream != null) {
                    pcapstream.close();
                }
            } catch (IOException e) {
                MiLog.e(TAG, "error closing pcap: " + e.getMessage());
            }
        }
    }

    /**
     * Reads the first captured IP packet into buffer from a file in PCAP format. The file is opened and closed for
     * each call.
     * @param buffer IP packet read.
     * @param outgoing boolean flag to indicate outgoing and incoming packet; selects which fake ethernet header
     *            length is skipped.
     */
    public static int readPCAPPacket(final String pcappath, final ByteBuffer buffer, final boolean outgoing) {

        FileInputStream pcapstream = null;
        int capturedDataLength = 0;
        try {
            MiLog.v(TAG, "readPCAPPacket:" + pcappath + " buffer: " + buffer);
            pcapstream = new FileInputStream(pcappath);

            // skip global header => skip 24;
            pcapstream.skip(PCAP_GLOBAL_HEADER.length);
            // read ts
            byte bTempInt[] = new byte[4];
            ByteBuffer bCapturedDataSize = ByteBuffer.allocate(4);
            pcapstream.read(bTempInt);
            pcapstream.read(bTempInt);
            // read capture data size: the bytes stored, which the snapshot limit may have cut
            pcapstream.read(bCapturedDataSize.array());
            // actual data size
            pcapstream.read(bTempInt);
            // The stored size includes the 14-byte fake ethernet header, so that is subtracted to
            // get the IP packet length. For example, a stored 114 yields 100.
            capturedDataLength = bCapturedDataSize.order(ByteOrder.LITTLE_ENDIAN).getInt()
                    - (outgoing ? ETHERNET_OUTGOING.length : ETHERNET_INCOMING.length);
            // skip fake ethernet header
            pcapstream.skip(outgoing ? ETHERNET_OUTGOING.length : ETHERNET_INCOMING.length);
            // The read is capped at the space left in the buffer. If the packet is larger than
            // that space, bytesRead falls short, the exception below is logged, the buffer
            // position is left unchanged, and the full packet length is still returned.
            final int bytesRead = pcapstream.read(buffer.array(), buffer.position(),
                    Math.min(capturedDataLength, buffer.capacity() - buffer.position()));

            if (bytesRead < capturedDataLength) {
                throw new IllegalArgumentException("the pcap file is truncated: " + pcappath);
            }
            ((Buffer) buffer).position(buffer.position() + bytesRead);

        } catch (Exception e) {
            MiLog.e(TAG, "error reading pcap: " + e.getMessage());
        } finally {
            try {
                if (pcapstream != null) {
                    pcapstream.close();
                }
            } catch (IOException e) {
                MiLog.e(TAG, "error closing pcap: " + e.getMessage());
            }
        }
        // This is 0 when the file cannot be opened. Otherwise it is the packet length taken from
        // the record, even if copying into the buffer failed.
        return capturedDataLength;
    }

    private static void writeMiLog(final char cLogLevel, final String tag, final String str) {

        // Rotation and the append happen under the same lock, so no line is written to a file
        // while it is being renamed.
        synchronized (SYNCH_LOCK) {
            // roll log files if needed
            rotateLogs(getLogFile(), defaultMaxLogSize, defaultMaxNumLogs, MI_DEFAULT_LOG_FILE_NAME,
                    MI_DEFAULT_LOG_FILE_EXT);

            BufferedWriter oWriter = null;
            try {

                // write in a single line
                final String concatStr = String.format("%s:%c:%d:%s :%s:%s %n",
                        (logInUTC ? DateUtils.formatUTCTime(System.currentTimeMillis()) : DateUtils.formatLocalTime(System
                                .currentTimeMillis())), cLogLevel,
                        ( InstallInfo.isInDalvik ? android.os.Process.myTid() : Thread.currentThread().getId()),
                        Thread.currentThread().getName(), tag, str);
                // The writer's buffer is sized to the whole line, so the line goes out in a single
                // write when the writer is closed. The format always adds a separator and newline,
                // so the size is never zero.
                oWriter = new BufferedWriter(new FileWriter(getLogFile(), true), concatStr.length());
                oWriter.write(concatStr);
            } catch (IOException e) {
                // Logcat is used here instead of MiLog.e, because MiLog.e would call back into
                // this method and could fail again in the same way.
                Log.e(TAG, "IOException in writeMiLog: " + e);
            } finally {
                safeClose(oWriter);
            }
        }
    }

    /**
     * Writes device and version information to the log file.
     */
    public static void logDeviceInfo() {
        // logVersions appends to the same file without rotating it, so it takes the log lock to
        // avoid interleaving with regular lines.
        synchronized (SYNCH_LOCK) {
            logVersions();
        }
    }

    /**
     * Prints make, model and version information to the log file.
     */
    @SuppressLint("DefaultLocale")
    private static void logVersions() {

        FileWriter oWriter = null;
        try {

            final StringBuilder sb = new StringBuilder();
            sb.append("\nSystem Info:");

            String concatStr = String.format("Manufacturer-Brand-Model : %s-%s-%s", Build.MANUFACTURER,
                    Build.BRAND, Build.MODEL);
            sb.append("\n  " + concatStr);

            concatStr = String.format("Device-Hardware-Build : %s-%s-%s", Build.DEVICE, Build.HARDWARE,
                    Build.DISPLAY);
            sb.append("\n  " + concatStr);

            concatStr = String.format("BootLoader-Id-Board : %s_%s_%s", Build.BOOTLOADER, Build.ID, Build.BOARD);
            sb.append("\n  " + concatStr);

            concatStr = String.format("Product-Tags-Type-User : %s-%s-%s-%s", Build.PRODUCT, Build.TAGS, Build.TYPE,
                    Build.USER);
            sb.append("\n  " + concatStr);

            concatStr = String.format("OS_Release-SDK-CPU : %s-%d-%s", Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                    System.getProperty("os.arch"));
            sb.append("\n  " + concatStr);

            concatStr = String.format("App_Version - Build_Time : %s  %s", GlobalState.getVersion(),
                    GlobalState.getBuildDate());
            sb.append("\n  " + concatStr);

            concatStr = String.format("Time Zone : %s %s",
                    TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault()),
                    TimeZone.getDefault().getDisplayName());
            sb.append("\n  " + concatStr);
            sb.append("\n");

            // This appends to the current log file without checking its size, so it can push the
            // file past the rotation limit until the next regular line triggers rotation.
            oWriter = new FileWriter(getLogFile(), true);
            oWriter.write(sb.toString());
            Log.i(TAG, sb.toString());

        } catch (IOException e) {
            Log.e(TAG, "IOException in logVersions: " + e);
        } finally {
            safeClose(oWriter);
        }
    }

    public static ArrayList<String> getLogFilePaths(Boolean pastLogs, int maxLogFiles, String fileNamePrefix,
            String ext) {

        final ArrayList<String> res = new ArrayList<String>();

        final File curLogFile = new File(InstallInfo.getStateDir(), String.format("%s.%s", fileNamePrefix, ext));
        if (curLogFile.exists() && curLogFile.canRead()) {
            res.add(curLogFile.getAbsolutePath());

            MiLog.i(TAG, curLogFile.getAbsolutePath() + " size:" + curLogFile.length());
        }

        else {
            MiLog.i(TAG, " cannot find log file " + curLogFile.getAbsolutePath());
        }

        if (pastLogs) {

            // Paths are returned as the current file first, then numbered files from highest to
            // lowest. For example, with maxLogFiles 8 the order is log.txt, log0007.txt down to
            // log0001.txt, which puts the oldest archive right after the current file.
            for (int logNum = 1; logNum < maxLogFiles; logNum++) {
                final int dstLogNum = maxLogFiles - logNum;
                final File logFile = new File(InstallInfo.getStateDir(), String.format("%s%04d.%s", fileNamePrefix,
                        dstLogNum, ext));

                if (logFile.exists() && logFile.canRead()) {
                    res.add(logFile.getAbsolutePath());
                    MiLog.i(TAG, logFile.getAbsolutePath() + " size:" + logFile.length());
                }

                else {
                    MiLog.v(TAG, " cannot find log file " + logFile.getAbsolutePath());
                }
            }
        }
        return res;
    }

    /**
     * The logs use numbered sequential notation (first log file is <default file name>.<default file extension> (.i.e
     * log.txt) and the rest are <default file name><number>.<default file extension> (i.e. log0001.txt).
     *
     * @param currentLogFile of type File, should be the primary log file
     * @param maxLogSize, max size of each individual log
     * @param maxLogNum, number of logs to keep
     * @return true if the logs were rotated or the current log file does not exist; false otherwise.
     */
    private static boolean rotateLogs(File currentLogFile, final int maxLogSize, final int maxLogNum,
            final String logFileName, String logFileExt) {

        // A missing file counts as needing a fresh start, so the PCAP path rewrites its header.
        // The text log simply creates the file on its next append.
        if (!currentLogFile.exists()) {
            return true;
        }
        else if (currentLogFile.length() < maxLogSize) {
            return false;
        }
        else {

            // Renames run from the oldest slot down, so no file is overwritten before it has
            // moved. With maxLogNum 8, log0007 is deleted, log0006 becomes log0007, and so on,
            // until log.txt becomes log0001. With maxLogNum 1 or less, nothing moves but true is
            // still returned.
            for (int logNum = 1; logNum < maxLogNum; logNum++) {
                final int dstLogNum = maxLogNum - logNum;
                final int srcLogNum = dstLogNum - 1;
                final File dstLogFile = new File(InstallInfo.getStateDir(), String.format("%s%04d.%s", logFileName,
                        dstLogNum, logFileExt));
                File srcLogFile = null;

                if (srcLogNum == 0) {
                    // first log file
                    srcLogFile = new File(InstallInfo.getStateDir(), String.format("%s.%s", logFileName, logFileExt));
                }
                else {
                    srcLogFile = new File(InstallInfo.getStateDir(), String.format("%s%04d.%s", logFileName, srcLogNum,
                            logFileExt));
                }

                // The destination is deleted first because renameTo does not reliably replace an
                // existing file on every platform.
                if (dstLogFile.exists()) {
                    if (!dstLogFile.delete()) {
                        Log.e(TAG, "Failed to delete dstLogFile: " + dstLogFile.getName());
                    }
                }
                if (srcLogFile.exists()) {
                    if (!srcLogFile.renameTo(dstLogFile)) {
                        Log.e(TAG, "Failed to rename srcLogFile: " + srcLogFile.getName() + " to " +
                                dstLogFile.getName());
                    }
                }
            }

            return true;
        }
    }

    /**
     * Sets the current logging level.
     *
     * @param newLevel the new logging level. Use one of the values: DEBUG, VERBOSE, INFO, WARNING or ERROR.
     */
    public static void setLogLevel(int newLevel) {
        // No range check is done. A value above ERROR silences all level-gated logging, while f()
        // still writes.
        logLevel = newLevel;
    }

    /**
     * Set the logging defaults of the maximum log and pcap file sizes and number of files to keep.
     *
     * @param defMaxLogSize
     *            of type int, the maximum size of the log file
     * @param defMaxNumLogs
     *            of type int, the maximum number of files to keep
     */
    public static void setKmiLogDefaults(int defMaxLogSize, int defMaxNumLogs, int defMaxPcapSize, int defMaxNumPcaps) {
        // These take effect on the next write. Rotation compares the file size against the new
        // limit at that point, without moving any files right away.
        defaultMaxLogSize = defMaxLogSize;
        defaultMaxNumLogs = defMaxNumLogs;
        defaultMaxPcapSize = defMaxPcapSize;
        defaultMaxNumPcaps = defMaxNumPcaps;
    }

    /**
     * Retrieve the current logging level.
     *
     * @return the current logging level. One of the values: DEBUG, VERBOSE, INFO, WARNING or ERROR.
     */
    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Reads the current log file content. If there is no current log file, an appropriate error message is returned.
     * WARNING: the whole file content is brought to memory.
     *
     * @param numberOfBytesFromEnd if > 0, then only numberOfBytesFromEnd will be read from the current log file, if <=
     *            0, then whole file is read
     * @param truncatedMsg if numberOfBytesFromEnd is > 0 and file is great then this message will be put at the
     *            beginning of the part that was read
     * @return the current log file content, or error message if file cannot be read
     */
    public static String readLogContent(int numberOfBytesFromEnd, String truncatedMsg) {
        return readFile(getLogFile(), numberOfBytesFromEnd, truncatedMsg);
    }

    /**
     * Reads the file pointed to by the given path. If there is no file, an appropriate error message is returned.
     * WARNING: the whole file content is brought to memory.
     *
     * @param numberOfBytesFromEnd if > 0, then only numberOfBytesFromEnd will be read from the current log file, if <=
     *            0, then whole file is read
     * @param truncatedMsg if numberOfBytesFromEnd is > 0 and file is great then this message will be put at the
     *            beginning of the part that was read
     * @return the file content, or error message if file cannot be read
     */
    public static String readFile(String filePath, int numberOfBytesFromEnd, String truncatedMsg) {
        return readFile(new File(filePath), numberOfBytesFromEnd, truncatedMsg);
    }

    /**
     * Reads the given file. If there is no file, an appropriate error message is returned. WARNING: the whole file
     * content is brought to memory.
     *
     * @param file
     * @param numberOfBytesFromEnd if > 0, then only numberOfBytesFromEnd will be read from the current log file, if <=
     *            0, then whole file is read
     * @param truncatedMsg if numberOfBytesFromEnd is > 0 and file is great then this message will be put at the
     *            beginning of the part that was read
     * @return the file content, or error message if file cannot be read
     */
    public static String readFile(File file, int numberOfBytesFromEnd, String truncatedMsg) {
        BufferedReader reader = null;
        final StringBuilder sb = new StringBuilder();

        try {
            final FileInputStream fs = new FileInputStream(file);
            boolean truncated = false;

            // available() stands in for the file size here. For example, 10000 bytes available
            // with 4000 requested skips 6000 bytes. A file smaller than the request is read whole
            // and left unmarked.
            if (numberOfBytesFromEnd > 0) {
                final int avl = fs.available();
                final int pos = avl - numberOfBytesFromEnd;
                if (pos > 0) {
                    fs.skip(pos);
                    truncated = true;
                }
            }

            reader = new BufferedReader(new InputStreamReader(fs, Charset.defaultCharset()));

            String line;
            while ((line = reader.readLine()) != null) {
                // the first line after skipping is partial, so it is replaced by truncatedMsg
                if (truncated) {
                    sb.append(truncatedMsg);
                    truncated = false;
                }
                else {
                    sb.append(line);
                }
                sb.append("\n");
            }
        } catch (FileNotFoundException e) {
            // Errors are returned as the content string instead of thrown, so callers cannot tell
            // a failure from a log that contains this text.
            return "Log file not found:" + e;
        } catch (IOException e) {
            return "Failed to read log file:" + e;
        }
        finally {
            safeClose(reader);
        }
        return sb.toString();
    }

    /**
     * Copies the current log file to the given location.
     *
     * @param cacheLogFile is the location where the file should be copied to.
     * @return true if the copy is completed sucessfully; false otherwise.
     */
    public static boolean copyLogFile(File cacheLogFile) {

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        boolean ret = false;

        try {
            // The destination is created if needed and then opened without append, so any earlier
            // content is replaced.
            if (!cacheLogFile.exists()) {
                cacheLogFile.createNewFile();
            }

            bis = new BufferedInputStream(new FileInputStream(getLogFile()));
            bos = new BufferedOutputStream(new FileOutputStream(cacheLogFile));

            // Copy content
            final byte[] buf = new byte[BUFFER_SIZE];
            int nread = 0;
            while ((nread = bis.read(buf)) != -1) {
                bos.write(buf, 0, nread);
            }

            // This is set only after the loop reaches end of input, so a read or write error
            // part-way through leaves false.
            ret = true;

        } catch (FileNotFoundException e) {
            ret = false;
        } catch (IOException e) {
            ret = false;
        }
        finally {
            safeClose(bos);
            safeClose(bis);
        }
        return ret;
    }

    public static File getLogFile() {
        return new File(InstallInfo.getStateDir(), String
                .format("%s.%s", MI_DEFAULT_LOG_FILE_NAME, MI_DEFAULT_LOG_FILE_EXT));
    }

    /**
     * Enables/Disables verbose logging.
     *
     * @param enable true to enable verbose logging; false otherwise.
     */
    public static void setVerbose(boolean enable) {
        // Turning verbose off restores INFO, not the DEBUG default, so debug lines stop as well.
        MiLog.logLevel = enable ? VERBOSE : INFO;
    }

    /**
     * Closes the given stream, ignoring any IOException thrown while closing.
     *
     * @param os is the stream to attempt to close.
     */
    public static void safeClose(Closeable os) {
        // Null is accepted, so callers can pass a stream that failed to open.
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

}
