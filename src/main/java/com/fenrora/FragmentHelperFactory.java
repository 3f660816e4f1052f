/*
 * Returns Glide's request manager for a fragment, context, activity or view, cast to
 * FragmentHelper. Each cast holds only if Glide is set up to create FragmentHelper managers;
 * otherwise it throws ClassCastException.
 */
package com.fenrora;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bumptech.glide.Glide;

public final class FragmentHelperFactory {
    public static FragmentHelper getRequestManager(Fragment host) {
        return (FragmentHelper) Glide.with(host);
    }

    public static FragmentHelper getRequestManager(Context context) {
        return (FragmentHelper) Glide.with(context);
    }

    public static FragmentHelper getRequestManager(android.support.v4.app.FragmentActivity host) {
        return (FragmentHelper) Glide.with(host);
    }

    public static FragmentHelper getRequestManager(View view) {
        return (FragmentHelper) Glide.with(view);
    }
}
