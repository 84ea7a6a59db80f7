/*
 * Checks how FileUtil.replace2ndGroupInsideFile handles a line that matches its pattern more than
 * once. The call runs on a separate daemon thread that the test waits on for at most 30 seconds. A
 * replace that never returns therefore fails with "still replacing" instead of hanging the test
 * run. Because the thread is a daemon, a stuck thread cannot keep the JVM alive.
 */
package de.velbefen.epaper.android.base.file;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A line that holds the pattern twice: its first match takes the value and the file is written. */
    @Test
    public void firstOfTwoMatchesInALineIsReplaced() throws Exception {
        final File file = folder.newFile("info.js");
        // The first line has no match and must come back unchanged.
        Files.write(file.toPath(), Arrays.asList("var a = 1, b = 'x';", "version=1; version=2;"), StandardCharsets.UTF_8);

        Thread replace = new Thread(new Runnable() {
            public void run() {
                // Group 2 is the digits, so "version=1" becomes "version=7" while "version=2"
                // stays.
                FileUtil.replace2ndGroupInsideFile(file, Pattern.compile("(version=)(\\d+)"), "7");
            }
        });
        replace.setDaemon(true);
        replace.start();
        replace.join(30000);
        assertFalse("still replacing", replace.isAlive());
        assertEquals(Arrays.asList("var a = 1, b = 'x';", "version=7; version=2;"), Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
    }
}
