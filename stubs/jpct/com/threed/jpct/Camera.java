/*
 * Stand-in for the jPCT-AE 3D engine, which no registry serves. It draws nothing: it only holds
 * what the plug-in's renderer sets, so that the renderer's code runs.
 */
package com.threed.jpct;

public class Camera {

    private SimpleVector position = new SimpleVector(0, 0, 0);
    private float fov = 1.25f;

    public SimpleVector getPosition() {
        return new SimpleVector(position.x, position.y, position.z);
    }

    public void setPosition(SimpleVector v) {
        position = new SimpleVector(v.x, v.y, v.z);
    }

    public void lookAt(SimpleVector target) {
    }

    public float getFOV() {
        return fov;
    }

    public void setFOV(float fov) {
        this.fov = fov;
    }
}
