package com.bratero.shop.utils.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bratero.shop.utils.FZTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FZ3DObjectHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theFixedCopyLightensBlackDiffuseAndGoesAwayAfterLoading() throws IOException {
        File mtl = folder.newFile("robot.mtl");
        Files.write(mtl.toPath(), "newmtl a\r\nkd 0.000000 0.000000 0.000000\nKd 0 0 0\n".getBytes("UTF-8"));
        FZ3DObjectHelper helper = new FZ3DObjectHelper();

        helper.loadFixedMtlFile(mtl.getPath());

        File copy = new File(mtl.getPath() + FZ3DObjectHelper.TMP);
        assertEquals("newmtl a\nKd 0.100000 0.100000 0.100000\nKd 0 0 0\n", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        assertEquals("newmtl a\r\nkd 0.000000 0.000000 0.000000\nKd 0 0 0\n", new String(Files.readAllBytes(mtl.toPath()), "UTF-8"));
        helper.unloadFixedMtl(mtl.getPath());
        assertFalse(copy.exists());
    }

    @Test
    public void rescaledTexturesTakeTheNearestPowerOfTwo() {
        assertEquals(4, FZTools.getNearestPowerOfTwo(5));
        assertEquals(8, FZTools.getNearestPowerOfTwo(7));
    }

    @Test
    public void texturesAreTheImageNamesOfTheMtlWithoutTheirFolders() throws IOException {
        File mtl = folder.newFile("robot.mtl");
        Files.write(mtl.toPath(), ("map_Kd maps/skin-1.png\nmap_Ka skin-1.png\nmap_Bump bump_2.jpeg\n"
                + "map_d alpha.JPG\nmap_Ks shine.jpg\n").getBytes("UTF-8"));

        assertEquals(Set.of("skin-1.png", "bump_2.jpeg", "shine.jpg"), new FZ3DObjectHelper().getTextureFiles(mtl.getPath()));
    }
}
