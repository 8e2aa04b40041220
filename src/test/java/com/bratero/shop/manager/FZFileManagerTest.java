/*
 * Tests FZFileManager's file work in the app's main folder. It covers unpacking a model archive
 * and finding its obj and mtl files, and zipping cart lines' archives and previews for upload. It
 * also covers downloading a remote archive with progress or copying a local one. Each test starts
 * from an emptied main folder holding only an empty robot subfolder, and builds its zips with a
 * small helper.
 */
package com.bratero.shop.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.bratero.shop.ShopTestSupport;
import com.bratero.shop.model.FZ3DResource;
import com.bratero.shop.model.FZCartLine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FZFileManagerTest {

    private File folder;

    /**
     * Runs before each test, so no file carries over; mkdirs recreates the robot folder after the
     * wipe.
     */
    @Before
    public void emptyTheFolder() {
        FZFileManager.deleteMainFolderContent();
        folder = new File(FZFileManager.getFolderPath(), "robot");
        folder.mkdirs();
    }

    /**
     * namesAndTexts alternates entry names and their UTF-8 text; an odd count throws
     * ArrayIndexOutOfBoundsException after the last full pair.
     */
    private static void zip(File zip, String... namesAndTexts) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
    }

    @Test
    public void unpacksTheModelBesideItsArchiveAndFindsItsFiles() throws IOException {
        zip(new File(folder, "robot.zip"), "robot.obj", "v 0 0 0", "robot.mtl", "map_Kd skin.png");

        // The folder is passed with a trailing slash and the archive name separately; true means
        // the unpack worked.
        assertTrue(new FZFileManager().unpackZip(folder.getPath() + "/", "robot.zip",
                RuntimeEnvironment.getApplication()));

        assertEquals("v 0 0 0", new String(Files.readAllBytes(new File(FZFileManager.getObjPath(folder.getPath())).toPath())));
        assertEquals(new File(folder, "robot.mtl").getPath(), FZFileManager.getMtlPath(folder.getPath()));
        // The folder name is the URL's last segment without .zip: robot for .../files/robot.zip.
        assertEquals("robot", new FZFileManager().getObjectFolder("http://host/files/robot.zip"));

        FZFileManager.deleteMainFolderContent();
        // The wipe leaves the main folder with no entries, the robot subfolder included.
        assertEquals(0, new File(FZFileManager.getFolderPath()).list().length);
    }

    @Test
    public void theUploadZipHoldsEachLinesArchiveAndPreview() throws IOException {
        File archive = new File(folder, "robot.zip");
        zip(archive, "robot.obj", "v 0 0 0");
        File preview = new File(folder, "robot.png");
        Files.write(preview.toPath(), new byte[] { 1, 2, 3 });
        FZCartLine line = new FZCartLine();
        line.setArchiveFile("robot.zip");
        line.setArchivePathFile(archive.getPath());
        line.setImgPreview(preview.getPath());

        // The same line is passed twice, yet the zip holds each file name once, and the preview's
        // 3 bytes come through unchanged.
        File upload = new FZFileManager().setUploadFolder(Arrays.asList(line, line), "token42");

        Set<String> names = new HashSet<String>();
        try (ZipFile zip = new ZipFile(upload)) {
            zip.stream().forEach(e -> names.add(e.getName()));
            assertEquals(3, zip.getEntry("robot.png").getSize());
        }
        assertEquals(new HashSet<String>(Arrays.asList("robot.zip", "robot.png")), names);
    }

    @Test
    public void aRemoteArchiveIsDownloadedWithItsProgressAndALocalOneCopied() throws Exception {
        ShopTestSupport.startServer();
        List<Integer> progress = new ArrayList<Integer>();
        FZ3DResource remote = new FZ3DResource("Rocket", ShopTestSupport.serverUrl("files/rocket.zip"), "");

        // Every progress value goes through the callback and the last must be 100; the archive
        // lands in the resource's local folder under its URL's file name.
        new FZFileManager().downloadOrCopy(RuntimeEnvironment.getApplication(), remote, progress::add);

        File downloaded = new File(remote.getLocalFolderPath(), "rocket.zip");
        assertTrue(new ZipFile(downloaded).getEntry("rocket.obj") != null);
        assertEquals(100, (int) progress.get(progress.size() - 1));

        File vase = File.createTempFile("vase", ".zip");
        Files.write(vase.toPath(), new byte[] { 1, 2, 3, 4 });
        FZ3DResource local = new FZ3DResource("Vase", vase.getPath(), "");
        // A local path is copied, not downloaded, and a null callback is accepted; the copy keeps
        // its file name and its 4 bytes.
        new FZFileManager().downloadOrCopy(RuntimeEnvironment.getApplication(), local, null);

        assertEquals(4, new File(local.getLocalFolderPath(), vase.getName()).length());
    }
}
