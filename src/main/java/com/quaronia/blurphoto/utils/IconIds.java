/*
 * Three fixed tables of drawable resource ids, sixteen entries each, with no logic of their own.
 * Code that reads them gets a resource id by position, so reordering an array changes which
 * drawable a given index yields.
 */
package com.quaronia.blurphoto.utils;

import com.quaronia.blurphoto.R;

public class IconIds {

    /**
     * Touch graphic 0, then touch graphics 8 to 15, then squares 0 to 6.
     */
    public static int[] iconSetOne = new int[]{
            R.drawable.graphic_touch_0,
            R.drawable.graphic_touch_8,
            R.drawable.graphic_touch_9,
            R.drawable.graphic_touch_10,
            R.drawable.graphic_touch_11,
            R.drawable.graphic_touch_12,
            R.drawable.graphic_touch_13,
            R.drawable.graphic_touch_14,
            R.drawable.graphic_touch_15,
            R.drawable.graphic_squares_0,
            R.drawable.graphic_squares_1,
            R.drawable.graphic_squares_2,
            R.drawable.graphic_squares_3,
            R.drawable.graphic_squares_4,
            R.drawable.graphic_squares_5,
            R.drawable.graphic_squares_6,
    };

    /**
     * laser_lines 0, then the even numbers 16 to 30, then the odd numbers 1 to 13.
     */
    public static int[] iconSetTwo = new int[]{
            R.drawable.laser_lines_0,
            R.drawable.laser_lines_16,
            R.drawable.laser_lines_18,
            R.drawable.laser_lines_20,
            R.drawable.laser_lines_22,
            R.drawable.laser_lines_24,
            R.drawable.laser_lines_26,
            R.drawable.laser_lines_28,
            R.drawable.laser_lines_30,
            R.drawable.laser_lines_1,
            R.drawable.laser_lines_3,
            R.drawable.laser_lines_5,
            R.drawable.laser_lines_7,
            R.drawable.laser_lines_9,
            R.drawable.laser_lines_11,
            R.drawable.laser_lines_13,
    };

    /**
     * The odd numbers 17 to 33, then the even numbers 2 to 14; with iconSetTwo, every laser_lines
     * id from 0 to 33 appears once except 15 and 32, which appear in neither.
     */
    public static int[] iconSetThree = new int[]{
            R.drawable.laser_lines_17,
            R.drawable.laser_lines_19,
            R.drawable.laser_lines_21,
            R.drawable.laser_lines_23,
            R.drawable.laser_lines_25,
            R.drawable.laser_lines_27,
            R.drawable.laser_lines_29,
            R.drawable.laser_lines_31,
            R.drawable.laser_lines_33,
            R.drawable.laser_lines_2,
            R.drawable.laser_lines_4,
            R.drawable.laser_lines_6,
            R.drawable.laser_lines_8,
            R.drawable.laser_lines_10,
            R.drawable.laser_lines_12,
            R.drawable.laser_lines_14,
    };
}
