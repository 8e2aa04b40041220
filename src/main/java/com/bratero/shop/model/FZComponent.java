/*
 * Holds a component's 3D-object flag and its list of computed sizes; only these two members have
 * getters.
 */
package com.bratero.shop.model;

import java.util.List;

/**
 * A component of the shop; the 3D object one holds the sizes the model can be printed at.
 */
public class FZComponent {

    private int id;
    private boolean is3DObject;
    private List<FZComponentComputed> componentComputed;

    public boolean isIs3DObject() {
        return is3DObject;
    }

    public List<FZComponentComputed> getComponentComputed() {
        return componentComputed;
    }
}
