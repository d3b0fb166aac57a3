/*
 * Round-trips files through ZipUtils under a TemporaryFolder that JUnit removes after each test. A
 * folder is zipped with a comment and unzipped again, entries with backslashes in their names go
 * through unzipEnbFile, and an entry whose name climbs out of the target folder must be refused
 * with IOException.
 */
package com.syviza.commons.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** J26: ZipUtils zips files and folders and unzips them again; entries may not leave the target. */
public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Arguments come in name and text pairs; an odd count would read past the end at i + 1.
     */
    private File zipOf(String... namesAndTexts) throws IOException {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    @Test
    public void folderZipsWithItsCommentAndUnzipsToTheSameFiles() throws IOException {
        File folder = tmp.newFolder("photos");
        Files.write(new File(folder, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        new File(folder, "sub").mkdir();
        // 25,000 zero bytes, in a subfolder, so the nested path is exercised.
        Files.write(new File(folder, "sub/b.txt").toPath(), new byte[25_000]);
        File zip = new File(tmp.getRoot(), "photos.zip");

        ZipUtils.zipFile(folder.getPath(), zip.getPath(), "holiday");
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals("holiday", z.getComment());
            // Two entries, one per file; the folders get no entries of their own.
            assertEquals(2, z.size());
        }
        File out = tmp.newFolder("out");
        ZipUtils.unzipFile(zip.getPath(), out.getPath());
        // Unzipping recreates the top folder name, photos, under the target.
        assertEquals("first", read(new File(out, "photos/a.txt")));
        assertEquals(25_000, new File(out, "photos/sub/b.txt").length());
    }

    @Test
    public void backslashEntriesUnzipWithTheirFolder() throws IOException {
        File out = tmp.newFolder("enb");
        ZipUtils.unzipEnbFile(zipOf("cfg/net\\wifi.txt", "ssid", "top.txt", "t").getPath(), out.getPath());
        // On this file system the backslash stays part of the file name inside cfg; it is not
        // split into another folder.
        assertEquals("ssid", read(new File(out, "cfg/net\\wifi.txt")));
        assertEquals("t", read(new File(out, "top.txt")));
    }

    @Test
    public void entriesLeavingTheTargetAreRefused() throws IOException {
        File out = tmp.newFolder("safe");
        try {
            // "../evil.txt" would land in the temp root, one level above the target.
            ZipUtils.unzipFile(zipOf("../evil.txt", "x").getPath(), out.getPath());
            fail("entry outside the target was written");
        } catch (IOException expected) {
            // Even though the call threw, the file must not have been written before the refusal.
            assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        }
    }
}
