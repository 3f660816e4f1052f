/*
 * Thin DelegateAdapter subclass that passes its layout manager and isClean flag straight to the
 * vlayout base class.
 */
package app.layout;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.VirtualLayoutManager;

public class VirtualLayoutAdapter extends DelegateAdapter {

    public VirtualLayoutAdapter(VirtualLayoutManager layoutManager, boolean isClean) {
        super(layoutManager, isClean);
    }
}
