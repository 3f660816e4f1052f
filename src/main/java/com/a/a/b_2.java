package com.a.a;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

/**
 * Each override forwards to the single module instance created in the constructor.
 */
final class b_2 extends a_2 {
  private final com.fenrora.MyAppGlideModule a;

  b_2() {
    a = new com.fenrora.MyAppGlideModule();
    // 3 equals Log.DEBUG, matching the Log.d call below.
    if (Log.isLoggable("Glide", 3)) {
      Log.d("Glide", "Discovered AppGlideModule from annotation: com.fenrora.MyAppGlideModule");
    }
  }

  @Override
  public Set<Class<?>> a() {
    return Collections.emptySet();
  }

  @Override
  public void a(Context context, e_2 glide, j registry) {
    a.a(context, glide, registry);
  }

  @Override
  public void a(Context context, f_2 builder) {
    a.a(context, builder);
  }

  @Override
  com.a.a.d.l.a_2 b() {
    return d();
  }

  @Override
  public boolean c() {
    return a.c();
  }

  /**
   * A new c_2 is created on every call, so b() never hands out a shared instance.
   */
  c_2 d() {
    return new c_2();
  }
}
