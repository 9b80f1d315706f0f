/*
 * Checks the drawable-to-bytes transcoder of this package in two cases. A BitmapDrawable must come
 * out as the same bytes that a direct JPEG encode at quality 100 gives, and a drawable with no
 * bitmap must come out as null.
 */
package com.bumptech.glide.load.p.h;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.BitmapBytesTranscoder;
import com.bumptech.glide.load.resource.transcode.GifDrawableBytesTranscoder;
import com.pellezo.stop.AppTest;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class DrawableBytesTranscoderTest extends AppTest {
    /**
     * The transcoder gets a BitmapPoolAdapter, a pool that keeps no bitmaps, plus the bitmap and
     * GIF transcoders it hands work to.
     */
    private final DrawableBytesTranscoder transcoder = new DrawableBytesTranscoder(new BitmapPoolAdapter(),
            new BitmapBytesTranscoder(), new GifDrawableBytesTranscoder());

    private Resource<byte[]> transcode(Drawable drawable) {
        // Wraps the drawable in a SimpleResource and uses default Options, so each test checks
        // only the drawable type.
        return transcoder.transcode(new SimpleResource<>(drawable), new Options());
    }

    @Test
    public void bitmapDrawableGivesTheEncodedBitmap() {
        // A small bitmap filled with one color keeps the encode quick. The expected bytes come
        // from encoding that same bitmap the same way, so the comparison is exact.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, expected);
        BitmapDrawable drawable = new BitmapDrawable(app.getResources(), bitmap);
        assertArrayEquals(expected.toByteArray(), transcode(drawable).get());
    }

    @Test
    public void otherDrawableGivesNull() {
        // A ColorDrawable holds no bitmap, and the test expects null rather than an empty array.
        assertNull(transcode(new ColorDrawable(0xFF336699)));
    }
}
