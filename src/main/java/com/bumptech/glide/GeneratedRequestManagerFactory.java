/*
 * Builds each RequestManager that Glide's RequestManagerRetriever asks this factory for as a
 * com.fenrora.FragmentHelper, so every manager built through it has that type.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.fenrora.FragmentHelper;

final class GeneratedRequestManagerFactory implements com.bumptech.glide.manager.RequestManagerRetriever.RequestManagerFactory {
  @Override
  public RequestManager build(
      Glide glide, Lifecycle lifecycle,
      com.bumptech.glide.manager.RequestManagerTreeNode requestManagerTreeNode, Context context) {
    // A new FragmentHelper is built per call, with all four arguments passed unchanged.
    return new FragmentHelper(
        glide, lifecycle, requestManagerTreeNode, context);
  }
}
