package com.bumptech.glide;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

/**
 * Each override forwards to the single module instance created in the constructor.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final com.fenrora.AppGlideModule a;

  GeneratedAppGlideModuleImpl() {
    a = new com.fenrora.AppGlideModule();
    // 3 equals Log.DEBUG, matching the Log.d call below.
    if (Log.isLoggable("Glide", 3)) {
      Log.d("Glide", "Discovered AppGlideModule from annotation: com.fenrora.AppGlideModule");
    }
  }

  @Override
  public Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    a.registerComponents(context, glide, registry);
  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    a.applyOptions(context, builder);
  }

  @Override
  com.bumptech.glide.manager.RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    return d();
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return a.isManifestParsingEnabled();
  }

  /**
   * A new GeneratedRequestManagerFactory is created on every call, so getRequestManagerFactory()
   * never hands out a shared instance.
   */
  GeneratedRequestManagerFactory d() {
    return new GeneratedRequestManagerFactory();
  }
}
