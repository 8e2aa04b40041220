/*
 * Stand-in for the jPCT-AE 3D engine, which no registry serves. It draws nothing: it only holds
 * what the plug-in's renderer sets, so that the renderer's code runs.
 */
package com.threed.jpct;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {

    private static final TextureManager INSTANCE = new TextureManager();

    private final Map<String, Texture> textures = new HashMap<String, Texture>();

    public static TextureManager getInstance() {
        return INSTANCE;
    }

    public void addTexture(String name, Texture texture) {
        textures.put(name, texture);
    }

    public boolean containsTexture(String name) {
        return textures.containsKey(name);
    }

    public void compress() {
    }
}
