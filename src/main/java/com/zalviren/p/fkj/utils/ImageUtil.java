/*
 * Shrinks an image file. A bounds-only decode gives the image size, and a sample size is chosen
 * against the screen size kept in FkjApplication. The sampled bitmap is re-encoded as JPEG,
 * optionally at lower quality until it fits within resultMaxSize bytes. The compressed bytes are
 * then decoded into the returned bitmap, which is also written to targetPath when one is given.
 */
package com.zalviren.p.fkj.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zalviren.p.fkj.FkjApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageUtil {

    /**
     * 等比压缩
     *
     * @param imgPath           原图路径
     * @param targetPath
     * @param resultMaxSize
     * @param qualityCompress   是否进行质量压缩
     * @return Bitmap
     */
    public static Bitmap compressImage(String imgPath, String targetPath, boolean qualityCompress, long resultMaxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);

        int realWidth = options.outWidth;
        int realHeight = options.outHeight;

        int requireWidth = FkjApplication.screenWidth;
        int requireHeight = FkjApplication.screenHeight;

        Log.d("ImageUtil", "screen height ：" + requireHeight + "\nscreen width :" + requireWidth
                + "\nrealWildth :" + realWidth + "\nrealHeight :" + realHeight);

        int sampleSize = 1;
        if (realWidth >= requireWidth || realHeight >= requireHeight) {
            // Example on a 1080 x 1920 screen: 4000 x 3000 gives ratios 3 and 1, so the maximum is
            // 3, doubled to 6 because 3 ≥ 2; 1500 x 1000 gives 1 and 0, is not doubled, and the
            // resulting 1 is raised to 2.
            sampleSize = Math.max(realWidth / requireWidth, realHeight / requireHeight);
            if (realHeight / requireHeight >= 2 || realWidth / requireWidth >= 2)
                sampleSize *= 2;
            if (sampleSize == 1)
                sampleSize = 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;

        bitmap = BitmapFactory.decodeFile(imgPath, options);
        // A missing or undecodable file gives no bitmap to compress.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        //压缩成jpg图片
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);

        if (qualityCompress) {
            //压缩质量
            int quality = 100;
            // Quality steps through 90, 80, 70 and 60 at most, so the result can still exceed
            // resultMaxSize.
            while (bao.size() > resultMaxSize && quality > 60) {
                quality -= 10;
                bao.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bao);
            }
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(bao.toByteArray());
        Bitmap bm = BitmapFactory.decodeStream(bis, null, null);

        if (targetPath == null) {
            // bitmap is recycled on both paths; only bm, decoded from the compressed bytes, is
            // returned.
            bitmap.recycle();
        } else {
            saveBitmap(bm, new File(targetPath));
            bitmap.recycle();
        }
        return bm;
    }


    /**
     * Replaces any existing target; errors are printed rather than reported, and
     * try-with-resources closes the stream.
     */
    public static void saveBitmap(Bitmap bitmap, File target) {
        if (target.exists()) {
            target.delete();
        }

        try (FileOutputStream outputStream = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
