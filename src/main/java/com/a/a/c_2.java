package com.a.a;

import android.content.Context;

import com.a.a.d.h;
import com.fenrora.FragmentHelper;

final class c_2 implements com.a.a.d.l.a_2 {
  @Override
  public l a(
      e_2 glide, h lifecycle,
      com.a.a.d.m requestManagerTreeNode, Context context) {
    // A new FragmentHelper is built per call, with all four arguments passed unchanged.
    return new FragmentHelper(
        glide, lifecycle, requestManagerTreeNode, context);
  }
}
