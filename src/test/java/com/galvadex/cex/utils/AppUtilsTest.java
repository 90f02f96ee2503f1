/*
 * Writes the app settings JSON with AppUtils.writeEncodedFile. It then checks that the raw file
 * bytes don't contain the word Malaysia and that readEncodedFile returns the exact original text.
 */
package com.galvadex.cex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /** The stored settings: the file holds no plain text and reads back as written. */
    @Test
    public void encodedFileReadsBackWhatWasWritten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.writeEncodedFile(context, AppState.settingsJson, "appsetting");

        // Reads the stored bytes directly, bypassing AppUtils, to see what is actually on disk.
        String stored = new String(Files.readAllBytes(new File(context.getFilesDir(), "appsetting").toPath()), "UTF-8");
        assertFalse(stored.contains("Malaysia"));
        assertEquals(AppState.settingsJson, AppUtils.readEncodedFile(context, "appsetting"));
    }
}
