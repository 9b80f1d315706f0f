/*
 * Turns a decoded drawable resource into bytes by choosing one of two injected transcoders from
 * the drawable's runtime type. transcode reads the drawable once. A bitmap drawable's bitmap is
 * wrapped in a new resource backed by bitmapPool and passed to the bitmap transcoder. A gif
 * drawable's own resource is retyped and passed to the gif transcoder.
 */
package com.bumptech.glide.load.p.h;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

/**
 * An {@link ResourceTranscoder} that converts {@link android.graphics.drawable.Drawable}s into
 * byte arrays using a wrapped {@link ResourceTranscoder}.
 *
 * <p>{@link android.graphics.drawable.BitmapDrawable}s are converted using the provided bitmap
 * transcoder, {@link GifDrawable}s using the provided gif transcoder; any other drawable gives
 * null.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
  private final BitmapPool bitmapPool;
  private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
  private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

  public DrawableBytesTranscoder(
      BitmapPool bitmapPool,
      ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
      ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
    this.bitmapPool = bitmapPool;
    this.bitmapTranscoder = bitmapTranscoder;
    this.gifTranscoder = gifTranscoder;
  }

  @Override
  public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options) {
    Drawable drawable = toTranscode.get();

    if (drawable instanceof BitmapDrawable) {
      Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
      // The bitmap gets its own resource tied to bitmapPool, so the bitmap transcoder receives a
      // Resource of the type it declares rather than the drawable's resource.
      Resource<Bitmap> bitmapResource = BitmapResource.obtain(bitmap, bitmapPool);
      return bitmapTranscoder.transcode(bitmapResource, options);
    } else if (drawable instanceof GifDrawable) {
      return gifTranscoder.transcode(asGifResource(toTranscode), options);
    }

    return null;
  }

  private static Resource<GifDrawable> asGifResource(Resource<Drawable> toTranscode) {
    // Unchecked retype through a wildcard. transcode calls this only after its instanceof test has
    // found a GifDrawable, so the gif transcoder reads the same object the drawable resource
    // holds.
    return (Resource<GifDrawable>) (Resource<?>) toTranscode;
  }
}
