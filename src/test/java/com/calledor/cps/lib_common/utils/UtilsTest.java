/*
 * Tests two helpers reached through their INSTANCE fields. Renaming a file to its own name must
 * keep its path and content, and randomInt(16) must stay within sixteen digits.
 */
package com.calledor.cps.lib_common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/** The file and string helpers the app's other parts call. */
public class UtilsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void renamingAFileToItsOwnNameKeepsItsData() throws Exception {
        File f = dir.newFile("a.txt");
        Files.writeString(f.toPath(), "data");
        // Renaming "a.txt" to "a.txt" returns the unchanged path, and the read below shows the
        // data was not lost along the way.
        assertEquals(f.getPath(), FileUtils.INSTANCE.reNameFile(f.getPath(), "a.txt"));
        assertEquals("data", Files.readString(f.toPath()));
    }

    @Test
    public void randomIntGivesANumberOfTheAskedDigits() {
        long n = StringUtils.INSTANCE.randomInt(16);
        // 10_000_000_000_000_000 is 10^16, the smallest 17-digit number, so any non-negative value
        // of at most 16 digits passes.
        assertTrue(n >= 0 && n < 10_000_000_000_000_000L);
    }
}
