package com.donkingliang.imagesingleselector.entry;

import java.io.Serializable;

/**
 * One photo of the media store, known by its file path.
 */
public class Image implements Serializable {
    private String path;

    public Image(String path) {
        this.path = path;
    }

    /**
     * The photo's file path.
     */
    public String getPath() {
        return path;
    }
}
