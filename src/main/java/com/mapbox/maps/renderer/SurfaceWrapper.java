/*
 * Wraps a native object whose handle lives in peer. The constructor zeroes peer before calling the
 * native initialize. setSurface, getANativeWindow and releaseSurface each forward to a private
 * native method, and finalize is itself native.
 */
package com.mapbox.maps.renderer;

import android.view.Surface;

import androidx.annotation.Keep;

@Keep
class SurfaceWrapper {
  private long peer;

  SurfaceWrapper() {
    peer = 0;
    initialize();
  }

  private native void initialize();

  @Override
  protected native void finalize();

  private native void nativeSetSurface(Surface surface);

  void setSurface(Surface surface) {
    nativeSetSurface(surface);
  }

  private native long nativeGetANativeWindow();

  long getANativeWindow() {
    return nativeGetANativeWindow();
  }

  private native void nativeRelease();

  void releaseSurface() {
    nativeRelease();
  }
}
