package com.fenrora;

import android.content.Context;
import android.support.v4.app.i;
import android.view.View;

import com.a.a.e_2;

public final class FragmentHelperFactory {
    /**
     * Each overload casts the result to FragmentHelper, which holds only if the manager returned
     * was built as one.
     */
    public static FragmentHelper getRequestManager(i host) {
        return (FragmentHelper) e_2.a(host);
    }

    public static FragmentHelper getRequestManager(Context context) {
        return (FragmentHelper) e_2.b(context);
    }

    public static FragmentHelper getRequestManager(android.support.v4.app.j host) {
        return (FragmentHelper) e_2.a(host);
    }

    public static FragmentHelper getRequestManager(View view) {
        return (FragmentHelper) e_2.a(view);
    }
}
