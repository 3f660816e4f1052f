/*
 * Plain holder for parsed layout data: span count, span sizes, a dirty flag and two view lists.
 */
package app.layout.type;

import java.util.LinkedList;

public class LayoutState {

    /**
     * 栅格 span
     */
    private int spanCount = 1;

    private boolean dirty = false;

    private int[] spans = {};

    LinkedList<Object> pendingViews = new LinkedList<>();

    LinkedList<Object> recycledViews = new LinkedList<>();
}
