package com.donkingliang.imagesingleselector.entry;

import java.util.ArrayList;

/**
 * One album: a folder's name and its photos.
 */
public class Folder {
    private String name;
    private ArrayList<Image> images;

    public Folder(String name, ArrayList<Image> images) {
        this.name = name;
        this.images = images;
    }

    /**
     * The album's name.
     */
    public String getName() {
        return name;
    }

    /**
     * The album's photos.
     */
    public ArrayList<Image> getImages() {
        return images;
    }
}
