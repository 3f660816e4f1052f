/*
 * Game record whose label and screenshots fields are comma-separated strings expanded into lists
 * by the two getters.
 */
package com.fenrora.DataModel;

import java.util.ArrayList;

public class MobileGameModel {
    public int id, groupid, rank;
    public String title, icon, content, introduce, androidurl, topimage, size, label, screenshots;

    /**
     * Splits on commas and skips empty pieces, so "a,,b," gives [a, b]; a fresh list is built on
     * each call.
     */
    public ArrayList<String> getLabel() {
        ArrayList<String> labels = new ArrayList<String>();
        for (String s : label.split(",")) {
            if (!s.equals("")) {
                labels.add(s);
            }
        }
        return labels;
    }

    /**
     * Same split-and-skip rule as getLabel, applied to screenshots.
     */
    public ArrayList<String> getScreenShots() {
        ArrayList<String> screenShots = new ArrayList<String>();
        for (String s : screenshots.split(",")) {
            if (!s.equals("")) {
                screenShots.add(s);
            }
        }
        return screenShots;
    }
}
