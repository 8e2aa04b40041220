/*
 * Checks FZSizeSelectActivity.calculateVolume on Wavefront OBJ text written to a temporary file.
 * The result holds, per axis, the model's extent divided by the cube root of its enclosed volume.
 * Boxes check the scaling, and a hexagonal prism checks polygon caps with mixed winding and
 * negative or slashed indices. A missing file and a mesh with no volume must both give null.
 */
package com.bratero.shop.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The native library fabjni, as the size screen calls it. */
@RunWith(RobolectricTestRunner.class)
public class CalculateVolumeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private float[] measure(String obj) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), obj.getBytes("UTF-8"));
        // The activity is created with new rather than through Robolectric, so only
        // calculateVolume runs, not the screen's lifecycle.
        return new FZSizeSelectActivity().calculateVolume(file.getPath());
    }

    /** A box of sx x sy x sz at the origin, its quads wound outward. */
    private static String box(double sx, double sy, double sz) {
        // Vertex k (counted from 1) is 1 + 4x + 2y + z, which is what the face list below indexes.
        StringBuilder obj = new StringBuilder("# box\n");
        for (int x = 0; x < 2; x++)
            for (int y = 0; y < 2; y++)
                for (int z = 0; z < 2; z++)
                    obj.append(String.format(java.util.Locale.ROOT, "v %f %f %f\n", x * sx, y * sy, z * sz));
        return obj.append("f 1 2 4 3\nf 5 7 8 6\nf 1 5 6 2\nf 3 4 8 7\nf 1 3 7 5\nf 2 6 8 4\n").toString();
    }

    @Test
    public void eachAxisIsTheModelsExtentOverTheCubeRootOfItsVolume() throws IOException {
        // A 2x2x2 box has volume 8 and cube root 2, so each extent gives 2 / 2 = 1. A 1x2x4 box
        // also has volume 8, giving 0.5, 1 and 2.
        assertArrayEquals(new float[] { 1, 1, 1 }, measure(box(2, 2, 2)), 1e-5f);
        assertArrayEquals(new float[] { 0.5f, 1, 2 }, measure(box(1, 2, 4)), 1e-5f);
    }

    @Test
    public void polygonsAreTriangulatedWhateverTheWindingAndIndexForm() throws IOException {
        // A hexagonal prism of radius 1 and height 3: its caps are six-sided polygons, wound
        // inward, and given as relative indices with texture and normal parts.
        StringBuilder obj = new StringBuilder();
        // Vertices 1-6 form the ring at y 0 and 7-12 the ring at y 3. After twelve vertices, -12
        // to -7 name the first ring.
        for (int y = 0; y <= 3; y += 3)
            for (int i = 0; i < 6; i++)
                obj.append(String.format(java.util.Locale.ROOT, "v %f %d %f\n", Math.cos(Math.PI * i / 3), y,
                        Math.sin(Math.PI * i / 3)));
        obj.append("vt 0 0\nvn 0 1 0\n");
        obj.append("f -12/1/1 -11/1/1 -10/1/1 -9/1/1 -8/1/1 -7/1/1\nf 12//1 11//1 10//1 9//1 8//1 7//1\n");
        for (int i = 1; i <= 6; i++)
            obj.append("f ").append(i + 6).append(' ').append(i % 6 + 7).append(' ').append(i % 6 + 1).append(' ')
                    .append(i).append('\n');
        // The volume is the hexagon's area 3√3/2 times the height 3. The extents are 2 in x (cos
        // from -1 to 1), 3 in y and √3 in z (sin from -√3/2 to √3/2).
        double side = Math.cbrt(3 * Math.sqrt(3) / 2 * 3);

        assertArrayEquals(new float[] { (float) (2 / side), (float) (3 / side), (float) (Math.sqrt(3) / side) },
                measure(obj.toString()), 1e-5f);
    }

    @Test
    public void aMissingFileOrAFlatMeshGivesNothing() throws IOException {
        assertNull(new FZSizeSelectActivity().calculateVolume(new File(folder.getRoot(), "none.obj").getPath()));
        // A single triangle encloses no volume, and that gives null too.
        assertNull(measure("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n"));
    }
}
