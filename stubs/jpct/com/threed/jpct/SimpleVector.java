/*
 * Stand-in for the jPCT-AE 3D engine, which no registry serves. It draws nothing: it only holds
 * what the plug-in's renderer sets, so that the renderer's code runs.
 */
package com.threed.jpct;

public class SimpleVector {

    public static final SimpleVector ORIGIN = new SimpleVector(0, 0, 0);

    public float x;
    public float y;
    public float z;

    public SimpleVector(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
    }

    public void add(SimpleVector v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }
}
