/*
 * Stand-in for the jPCT-AE 3D engine, which no registry serves. It draws nothing: it only holds
 * what the plug-in's renderer sets, so that the renderer's code runs.
 */
package com.threed.jpct;

import java.util.ArrayList;
import java.util.List;

public class World {

    private final List<Object3D> objects = new ArrayList<Object3D>();
    private final Camera camera = new Camera();

    public void addObject(Object3D object) {
        objects.add(object);
    }

    public void removeAllObjects() {
        objects.clear();
    }

    public void buildAllObjects() {
    }

    public Camera getCamera() {
        return camera;
    }

    public void setAmbientLight(int r, int g, int b) {
    }

    public void renderScene(FrameBuffer buffer) {
    }

    public void draw(FrameBuffer buffer) {
    }
}
