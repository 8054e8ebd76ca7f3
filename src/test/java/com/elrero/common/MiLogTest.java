/*
 * Exercises MiLog on files in the install's state directory after AndroidHost.install: rolling the
 * log under small size and count limits, writing and reading capture records cut to a snapshot
 * length, and reading only the end of a text file. Tests that change static limits restore them in
 * a finally block so later tests see the defaults.
 */
package com.elrero.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrero.centaur.android.GlobalState;
import com.elrero.centaur.android.host.AndroidHost;
import com.elrero.common.utils.InstallInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The log file rules: rolling into numbered files, and reading only the tail. */
@RunWith(RobolectricTestRunner.class)
public class MiLogTest {

    private static File stateFile(String name) {
        return new File(InstallInfo.getStateDir(), name);
    }

    @Test
    public void fullLogRollsIntoNumberedFilesKeepingTheNewest() {
        AndroidHost.install();
        // With limits of 300 and 3, forty lines roll over repeatedly, yet only log.txt, log0001
        // and log0002 may remain, and the newest line must still be readable.
        MiLog.setKmiLogDefaults(300, 3, MiLog.KMI_LOG_DEFAULT_MAX_PCAP_SIZE, MiLog.KMI_LOG_DEFAULT_MAX_NUM_PCAPS);
        try {
            for (int i = 0; i < 40; i++) {
                MiLog.i("MiLogTest", "line " + i + " of the rolling test");
            }
        } finally {
            MiLog.setKmiLogDefaults(MiLog.KMI_LOG_DEFAULT_MAX_LOG_SIZE, MiLog.KMI_LOG_DEFAULT_MAX_NUM_LOGS,
                    MiLog.KMI_LOG_DEFAULT_MAX_PCAP_SIZE, MiLog.KMI_LOG_DEFAULT_MAX_NUM_PCAPS);
        }

        assertTrue(stateFile("log0001.txt").exists());
        assertTrue(stateFile("log0002.txt").exists());
        assertFalse(stateFile("log0003.txt").exists());
        assertTrue(MiLog.readLogContent(0, "").contains("line 39 of"));
        // The expected order is the current file, then log0002, then log0001.
        assertEquals(Arrays.asList(stateFile("log.txt").getAbsolutePath(), stateFile("log0002.txt").getAbsolutePath(),
                stateFile("log0001.txt").getAbsolutePath()), MiLog.getLogFilePaths(true, 3, "log", "txt"));
    }

    @Test
    public void captureReadsBackTheBytesTheSnapshotLimitKept() {
        AndroidHost.install();
        String path = stateFile("snap.pcap").getAbsolutePath();
        MiLog.createPCAPFile(path);
        byte[] first = new byte[100];
        Arrays.fill(first, (byte) 1);
        // Both 100-byte packets are written with a 40-byte snapshot length; one read returns only
        // the first record's 40 bytes of ones, not the second's zeros.
        GlobalState.setCaptureSnapshotLength(40);
        try {
            MiLog.writePCAPPacket(path, ByteBuffer.wrap(first), first.length, true);
            MiLog.writePCAPPacket(path, ByteBuffer.wrap(new byte[100]), 100, true);
        } finally {
            GlobalState.setCaptureSnapshotLength(GlobalState.DEFAULT_CAPTURE_LIMIT);
        }

        ByteBuffer read = ByteBuffer.allocate(200);
        assertEquals(40, MiLog.readPCAPPacket(path, read, true));
        assertEquals(40, read.position());
        assertArrayEquals(Arrays.copyOf(first, 40), Arrays.copyOf(read.array(), 40));
    }

    @Test
    public void readingTheTailReplacesItsPartialFirstLine() throws Exception {
        AndroidHost.install();
        File file = stateFile("tail.txt");
        // The file is 34 bytes, so the last 15 start at offset 19 inside "second line", giving
        // "ine\nthird line\n", whose partial first line becomes the marker; a limit of 100 covers
        // the whole file, and a missing file gives a message rather than an exception.
        Files.write(file.toPath(), "first line\nsecond line\nthird line\n".getBytes(StandardCharsets.UTF_8));

        assertEquals("[cut]\nthird line\n", MiLog.readFile(file, 15, "[cut]"));
        assertEquals("first line\nsecond line\nthird line\n", MiLog.readFile(file, 100, "[cut]"));
        assertTrue(MiLog.readFile(stateFile("missing.txt"), 0, "").startsWith("Log file not found:"));
    }
}
