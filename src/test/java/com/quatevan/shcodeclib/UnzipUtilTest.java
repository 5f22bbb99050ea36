/*
 * Builds a zip holding one file inside nested folders but no entries for those folders. It then
 * extracts it with this package's UnzipUtil and the com.ralledor one into fresh destinations, and
 * expects both to create every missing folder.
 */
package com.quatevan.shcodeclib;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** This player's unzip and the com.ralledor one, on an archive as zip tools commonly write it. */
public class UnzipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void filesInFoldersTheArchiveDoesNotListAreExtractedUnderANewDestination() throws Exception {
        File zip = tmp.newFile("cams.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // No "cam/" or "cam/1/" entries are written, so each unzip must make the parent
            // folders from the file's own path.
            out.putNextEntry(new ZipEntry("cam/1/info.txt"));
            out.write("cam 1".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File root = tmp.getRoot();
        UnzipUtil.unzip(zip.getPath(), root + "/a/out");
        com.ralledor.cam.common.player.UnzipUtil.unzip(zip.getPath(), root + "/b/out");
        // The same relative path is checked under both destinations, holding the two
        // implementations to the same layout and content.
        for (String dest : new String[] {"a", "b"}) {
            File info = new File(root, dest + "/out/cam/1/info.txt");
            assertEquals("cam 1", new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8));
        }
    }
}
