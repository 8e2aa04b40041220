/*
 * Stand-in for the jPCT-AE 3D engine, which no registry serves. It draws nothing: it only holds
 * what the plug-in's renderer sets, so that the renderer's code runs.
 */
package com.threed.jpct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Loader {

    /**
     * One object, boxed around the vertices ("v x y z" lines) of the OBJ, times scale.
     */
    public static Object3D[] loadOBJ(InputStream obj, InputStream mtl, float scale) {
        float[] box = { Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE,
                Float.MAX_VALUE, -Float.MAX_VALUE };
        try (BufferedReader in = new BufferedReader(new InputStreamReader(obj))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 4 && parts[0].equals("v")) {
                    for (int axis = 0; axis < 3; axis++) {
                        float value = Float.parseFloat(parts[axis + 1]) * scale;
                        box[2 * axis] = Math.min(box[2 * axis], value);
                        box[2 * axis + 1] = Math.max(box[2 * axis + 1], value);
                    }
                }
            }
            mtl.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (box[0] > box[1]) {
            throw new RuntimeException("No vertex in the OBJ file");
        }
        return new Object3D[] { new Object3D(box) };
    }
}
