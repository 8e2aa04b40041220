/*
 * Stand-in for the jPCT-AE 3D engine, which no registry serves. It draws nothing: it only holds
 * what the plug-in's renderer sets, so that the renderer's code runs.
 */
package com.threed.jpct;

public class Mesh {

    private final float[] boundingBox;

    Mesh(float[] boundingBox) {
        this.boundingBox = boundingBox;
    }

    /** minX, maxX, minY, maxY, minZ, maxZ */
    public float[] getBoundingBox() {
        return boundingBox.clone();
    }
}
