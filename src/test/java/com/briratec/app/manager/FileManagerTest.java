/*
 * Exercises the FileManager singleton on files in the app's files directory. Overwriting a file
 * reports progress to a listener and finishes with PROGRESS_DONE, and the file is not offered as
 * new while it is being written. Marking the current OTA file finished deletes it and clears its
 * new flag. A name counts as new only while its file exists, and a failed write is reported
 * through onError alone.
 */
package com.briratec.app.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what a listener hears. */
    private static class Recorder implements FileManager.ProgressListener {
        final List<Integer> progress = new ArrayList<Integer>();
        final List<Integer> errors = new ArrayList<Integer>();

        @Override
        public void onProgress(int status) {
            progress.add(status);
        }

        @Override
        public void onError(int errorCode) {
            errors.add(errorCode);
        }
    }

    @Test
    public void updateFileIsWrittenWithProgressAndOfferedUntilInstalled() throws Exception {
        FileManager fileManager = FileManager.getInstance(context);
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // The old file is twice the size of the new data, so the byte comparison after the write
        // shows the rewrite leaves none of the old tail behind.
        Files.write(new File(context.getFilesDir(), "touch.bin").toPath(), new byte[20000]);
        // Flagged as new beforehand so the listener can check that the write clears the flag.
        fileManager.setHasNewFile("touch.bin");

        Recorder recorder = new Recorder();
        fileManager.overWriteToFile(data, new FileManager.ProgressListener() {
            @Override
            public void onProgress(int status) {
                // while being rewritten the old file is no longer offered
                if (status != FileManager.PROGRESS_DONE) {
                    assertFalse(FileManager.getInstance(context).hasNewFile("touch.bin"));
                }
                recorder.onProgress(status);
            }

            @Override
            public void onError(int errorCode) {
                recorder.onError(errorCode);
            }
        }, "touch.bin");

        // Three progress reports ending at 100, then PROGRESS_DONE last; the check inside
        // onProgress skipped only that final report.
        assertEquals(List.of(40, 81, 100, FileManager.PROGRESS_DONE), recorder.progress);
        assertTrue(recorder.errors.isEmpty());
        assertArrayEquals(data, Files.readAllBytes(new File(context.getFilesDir(), "touch.bin").toPath()));

        // The write cleared the flag, so it is set again before the OTA steps.
        fileManager.setHasNewFile("touch.bin");
        assertTrue(fileManager.hasNewFile("touch.bin"));
        // setOTAFileFinished takes no name, so the file to remove must first be named through
        // setCurrentOTAFile.
        fileManager.setCurrentOTAFile("touch.bin");
        fileManager.setOTAFileFinished();
        assertFalse(fileManager.fileExists("touch.bin"));
        assertFalse(fileManager.hasNewFile("touch.bin"));
    }

    @Test
    public void fileCountsAsNewOnlyWhileOnDiskAndWriteFailureIsReported() throws Exception {
        FileManager fileManager = FileManager.getInstance(context);
        fileManager.setHasNewFile("fusion.bin");
        // No file of this name exists yet, so setting the flag has no effect on hasNewFile.
        assertFalse(fileManager.hasNewFile("fusion.bin"));

        // a directory in the file's place cannot be written to
        new File(context.getFilesDir(), "fusion.bin").mkdirs();
        Recorder recorder = new Recorder();
        fileManager.overWriteToFile(new byte[] {1, 2, 3}, recorder, "fusion.bin");
        // Exactly one error and no progress at all, not even PROGRESS_DONE.
        assertEquals(List.of(FileManager.ERROR_WRITE_FAILED), recorder.errors);
        assertTrue(recorder.progress.isEmpty());
    }
}
