/*
 * Stand-in for the jPCT-AE 3D engine, which no registry serves. It draws nothing: it only holds
 * what the plug-in's renderer sets, so that the renderer's code runs.
 */
package com.threed.jpct;

public class Object3D {

    private float[] box;
    private Matrix rotation = new Matrix();

    public Object3D(int maxTriangles) {
        this(null);
    }

    Object3D(float[] box) {
        this.box = box;
    }

    /** One object holding both, its box around both boxes. */
    public static Object3D mergeObjects(Object3D first, Object3D second) {
        if (first.box == null) {
            return new Object3D(second.box);
        }
        if (second.box == null) {
            return new Object3D(first.box);
        }
        float[] b = new float[6];
        for (int i = 0; i < 6; i += 2) {
            b[i] = Math.min(first.box[i], second.box[i]);
            b[i + 1] = Math.max(first.box[i + 1], second.box[i + 1]);
        }
        return new Object3D(b);
    }

    public Mesh getMesh() {
        return new Mesh(box == null ? new float[6] : box);
    }

    public SimpleVector getTransformedCenter() {
        if (box == null) {
            return new SimpleVector(0, 0, 0);
        }
        return new SimpleVector((box[0] + box[1]) / 2, (box[2] + box[3]) / 2, (box[4] + box[5]) / 2);
    }

    public void setCenter(SimpleVector center) {
    }

    public void rotateX(float angle) {
    }

    public void rotateAxis(SimpleVector axis, float angle) {
    }

    public void rotateMesh() {
    }

    public Matrix getRotationMatrix() {
        return rotation;
    }

    public void setRotationMatrix(Matrix matrix) {
        rotation = matrix;
    }

    public void setCulling(boolean culling) {
    }

    public void build() {
    }

    public void strip() {
    }

    public void compile() {
    }

    public void clearObject() {
        box = null;
    }
}
