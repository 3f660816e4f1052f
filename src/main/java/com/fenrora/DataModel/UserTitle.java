package com.fenrora.DataModel;

/**
 * Title record; only nameColor defaults to "", title and color start null.
 */
public class UserTitle {
    public String title, color, nameColor = "";
    public int rank, type;

    /**
     * Formats as title(type|rank|color|nameColor), e.g. "Hero(1|5|red|)"; null fields print as
     * "null".
     */
    public String toString() {
        return title + "(" + type + "|" + rank + "|" + color + "|" + nameColor + ")";
    }
}
