package com.a.a;

import android.content.Context;

import com.a.a.c.b.b.g;
import com.a.a.c.b.b.h;
import com.a.a.c.b.b.i;
import com.a.a.d.d;
import com.a.a.d.f;
import com.a.a.g.e;

import java.util.Map;

public final class f_2 {
  private final Map<Class<?>, m<?, ?>> a = new android.support.v4.util.ArrayMap<>();
  private com.a.a.c.b.j b;
  private com.a.a.c.b.a.e c;
  private com.a.a.c.b.a.b_2 d;
  private h e;
  private com.a.a.c.b.c.a_2 f;
  private com.a.a.c.b.c.a_2 g;
  private com.a.a.c.b.c.a_2 n;

  private i i;
  private d j;
  private com.a.a.c.b.b.a_2.a_3 h;
  private com.a.a.d.l.a_2 m;

  private int k = 4;

  private e l = new e();

  private boolean o;

  /**
   * Only null fields are filled, so values set earlier through setters win. i is resolved first
   * because c, d and e read values from it.
   */
  e_2 a(Context context) {

    if (f == null) {
      f = com.a.a.c.b.c.a_2.b();
    }

    if (g == null) {
      g = com.a.a.c.b.c.a_2.a();
    }

    if (n == null) {
      n = com.a.a.c.b.c.a_2.d();
    }

    if (i == null) {
      i = new i.a_2(context).a();
    }

    if (j == null) {
      j = new f();
    }

    if (c == null) {
      int size = i.b();
      // A non-positive size skips the sized constructor and uses the no-argument class instead.
      if (size > 0) {
        c = new com.a.a.c.b.a.k(size);
      } else {
        c = new com.a.a.c.b.a.f();
      }
    }

    if (d == null) {
      d = new com.a.a.c.b.a.j(i.c());
    }

    if (e == null) {
      e = new g(i.a());
    }

    if (h == null) {
      h = new com.a.a.c.b.b.f(context);
    }

    // This is built last so that e, h, g and f are already non-null when passed in.
    if (b == null) {
      b = new com.a.a.c.b.j(e, h, g,
          f, com.a.a.c.b.c.a_2.c(), com.a.a.c.b.c.a_2.d(),
          o);
    }

    com.a.a.d.l requestManagerRetriever =
        new com.a.a.d.l(m);
    return new e_2(context, b, e, c, d, requestManagerRetriever,
        j, k, l.j(), a);
  }

  /**
   * This overwrites any earlier pool and returns this for chaining.
   */
  public f_2 a(com.a.a.c.b.a.e
      bitmapPool) {
    this.c = bitmapPool;
    return this;
  }

  void a(
      com.a.a.d.l.a_2 factory) {
    this.m = factory;
  }
}
