package com.donkingliang.imagesingleselector.entry;

import java.util.ArrayList;

/**
 * One album: a folder's name and its photos.
 */
public class a {
    private String name;
    private ArrayList<Image> images;

    public a(String name, ArrayList<Image> images) {
        this.name = name;
        this.images = images;
    }

    /**
     * The album's name.
     */
    public String a() {
        return name;
    }

    /**
     * The album's photos.
     */
    public ArrayList<Image> b() {
        return images;
    }
}
