/*
 * Supplies Glide's app-level configuration by wrapping one com.fenrora.AppGlideModule. Component
 * registration, option setup and the manifest-parsing switch all go to that module, while request
 * managers come from this package's GeneratedRequestManagerFactory.
 */
package com.bumptech.glide;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

/**
 * Each override forwards to the single module instance created in the constructor.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final com.fenrora.AppGlideModule appGlideModule;

  GeneratedAppGlideModuleImpl() {
    appGlideModule = new com.fenrora.AppGlideModule();
    // The debug line is written only when the "Glide" tag is loggable at DEBUG level.
    if (Log.isLoggable("Glide", Log.DEBUG)) {
      Log.d("Glide", "Discovered AppGlideModule from annotation: com.fenrora.AppGlideModule");
    }
  }

  @Override
  public Set<Class<?>> getExcludedModuleClasses() {
    // No module classes are excluded, and the returned empty set is immutable.
    return Collections.emptySet();
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  com.bumptech.glide.manager.RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    // This call goes to newRequestManagerFactory, not to the wrapped module.
    return newRequestManagerFactory();
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  /**
   * A new GeneratedRequestManagerFactory is created on every call, so getRequestManagerFactory()
   * never hands out a shared instance.
   */
  GeneratedRequestManagerFactory newRequestManagerFactory() {
    return new GeneratedRequestManagerFactory();
  }
}
