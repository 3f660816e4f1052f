/*
 * Holds runtime lookup data: per-level experience ranges keyed by the level as a decimal string,
 * an ordered title list and a link string. The level methods read the ranges, and getUserTitle
 * maps a bit mask onto the title list.
 */
package com.fenrora.DataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class RuntimeDataModel {
    /**
     * Each value is an experience range, normally {start, next}.
     */
    HashMap<String, Integer[]> levelExperience;
    ArrayList<UserTitle> userTitle;
    String notFoundGroupLink = "";

    public RuntimeDataModel() {
        levelExperience = new HashMap<String, Integer[]>();
        userTitle = new ArrayList<UserTitle>();
    }

    public String getNotFoundGroupLink() {
        return notFoundGroupLink;
    }

    /**
     * Returns the upper bound of the level's range: with "3" → {100, 250} it gives 250. A
     * one-element range returns its only value, and an unknown level returns 0.
     */
    public int getNextLevelExp(int level) {
        if (levelExperience.containsKey(String.valueOf(level))) {
            Integer[] expRange = levelExperience.get(String.valueOf(level));
            if (expRange.length < 2) {
                return expRange[0];
            } else {
                return expRange[1];
            }
        } else {
            return 0;
        }
    }

    /**
     * Linear progress through the level's range, truncated: {100, 250} with userExp 175 gives
     * 75/150 = 0.5, so 50. A one-element range gives 0; an unknown level gives 100.
     */
    public int getPercentOfNextLevel(int level, int userExp) {
        if (levelExperience.containsKey(String.valueOf(level))) {
            Integer[] expRange = levelExperience.get(String.valueOf(level));
            if (expRange.length < 2) {
                return 0;
            } else {
                return (int) (((double) (userExp - expRange[0]) /
                        (expRange[1] - expRange[0])) * 100);
            }
        } else {
            return 100;
        }
    }

    /**
     * Bit i of maskCode selects userTitle[i]: mask 5 (binary 101) picks titles 0 and 2.
     */
    public ArrayList<UserTitle> getUserTitle(long maskCode) {
        long titleBit = 1;
        ArrayList<UserTitle> titles = new ArrayList<UserTitle>();
        // 最多 60 个 title，每个对应掩码中的一位
        int titleSize = userTitle.size();
        // The cap keeps titleBit below the sign bit, so the > 0 test stays valid for every checked
        // bit.
        if (titleSize > 60) {
            titleSize = 60;
        }

        for (int index = 0; index < titleSize; index++) {
            if ((maskCode & titleBit) > 0) {
                titles.add(userTitle.get(index));
            }
            titleBit <<= 1;
        }
        // Sorts by ascending rank; Collections.sort is stable, so equal ranks keep their list
        // order.
        Collections.sort(titles, new Comparator<UserTitle>() {
            @Override
            public int compare(UserTitle left, UserTitle right) {
                if (left.rank > right.rank) {
                    return 1;
                } else if (left.rank < right.rank) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return titles;
    }
}
