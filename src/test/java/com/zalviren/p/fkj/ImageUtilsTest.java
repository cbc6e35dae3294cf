/*
 * Tests picture helpers on Robolectric's bitmaps and external storage: a thumbnail leaves its
 * source usable, a mutable copy is still made when its temporary file can't be written,
 * compressing a missing file returns null, and the video thumbnail path is built from the given
 * number.
 */
package com.zalviren.p.fkj;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.zalviren.p.fkj.utils.BitmapUtil;
import com.zalviren.p.fkj.utils.ImageUtil;
import com.zalviren.p.fkj.utils.PathUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The picture helpers under the jobs that shrink, mark and store pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void pictureHelpersKeepTheirSourceAndAnswerForMissingFiles() {
        File storage = Environment.getExternalStorageDirectory();
        // A square picture that can't be changed is its own centre; the thumbnail leaves it usable.
        Bitmap square = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        // A 300-by-300 square comes back as a 200-pixel-wide thumbnail.
        assertEquals(200, BitmapUtil.cropSquareThumb(square).getWidth());
        assertFalse(square.isRecycled());

        // Without its temporary file the picture still comes back as one that can be drawn on.
        File blocked = new File(storage, "temp.tmp");
        // A directory named temp.tmp takes the temporary file's place, so writing that file can't
        // succeed.
        assertTrue(blocked.mkdirs());
        try {
            assertTrue(BitmapUtil.convertToMutable(square).isMutable());
        } finally {
            blocked.delete();
        }

        assertNull(ImageUtil.compressImage(new File(storage, "missing.jpg").getPath(), null, true, 1024));
        // The thumbnail sits under the root path's thumb folder, named from the argument: 1500
        // gives THUMB_1500.jpg.
        assertEquals(PathUtil.SOUL_ROOT_PATH + "/thumb/THUMB_1500.jpg",
                Uri.parse(PathUtil.videoMsgThumbnail(1500)).getPath());
    }
}
