/*
 * Bitmap helpers for loading size-capped images, center cropping, 200 x 200 thumbnails, grayscale
 * and logo watermarks. Loading first decodes only the bounds and then picks a power-of-two sample
 * size. The watermark path decodes the full image, gets a mutable copy through convertToMutable
 * and draws the logo scaled against a 1280 x 720 reference. Most entry points test their input
 * with isEmptyBitmap and return null rather than throw.
 */
package com.zalviren.p.fkj.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.text.TextUtils;

import com.zalviren.p.fkj.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BitmapUtil {

    public static final int THUMB_MAX_WIDTH = 200;
    public static final int THUMB_MAX_HEIGHT = 200;

    /**
     * Watermark layout measured on a 1280 x 720 image: a 172 x 114 logo placed 22 pixels from the
     * right and bottom edges; doWatermark scales all four values together.
     */
    public static final int WATER_SRC_W = 1280;
    public static final int WATER_SRC_H = 720;
    public static final int WATER_DST_W = 172;
    public static final int WATER_DST_H = 114;
    public static final int WATER_OFFSET_R = 22;
    public static final int WATER_OFFSET_B = 22;


    /**
     * 加水印
     *
     * @param imgFullName
     * @param wmImg       水印图片
     * @return
     */
    public static Bitmap doWatermark( String imgFullName, Bitmap wmImg ) {
        if ( TextUtils.isEmpty( imgFullName ) || isEmptyBitmap( wmImg ) ) {
            return null;
        }
        Bitmap src = BitmapFactory.decodeFile( imgFullName );
        if ( isEmptyBitmap( src ) ) {
            return null;
        }
        float srcWidth = src.getWidth();
        float srcHeight = src.getHeight();
        // On its normal path convertToMutable recycles its input, so from here on only the
        // returned bitmap is used.
        Bitmap dstBmp = convertToMutable( src );
        Canvas canvas = new Canvas( dstBmp );

        // The smaller ratio is used so the logo never grows past either reference axis. Example:
        // 2560 x 1440 gives scale 2, a 344 x 228 logo and 44-pixel margins, so the rectangle runs
        // from (2172, 1168) to (2516, 1396).
        float scale = srcWidth / WATER_SRC_W;
        float h_scale = srcHeight / WATER_SRC_H;
        scale = scale < h_scale ? scale : h_scale;

        int wmW = (int) ( WATER_DST_W * scale );
        int wmH = (int) ( WATER_DST_H * scale );
        int rOffset = (int) ( WATER_OFFSET_R * scale );
        int bOffset = (int) ( WATER_OFFSET_B * scale );

        RectF dst = new RectF();
        dst.top = srcHeight - wmH - bOffset;
        dst.left = srcWidth - wmW - rOffset;
        dst.right = srcWidth - rOffset;
        dst.bottom = srcHeight - bOffset;

        // A null source rectangle and a null paint draw the whole logo stretched into dst.
        canvas.drawBitmap( wmImg, null, dst, null );
        canvas.save( Canvas.ALL_SAVE_FLAG );
        canvas.restore();

        return dstBmp;
    }

    /**
     * 获取水印图片
     *
     * @param context
     * @return
     */
    public static Bitmap getWaterMark( Context context ) {
        if ( context == null ) {
            return null;
        }
        Resources resources = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource( resources, R.drawable.app_logo );
        return bitmap;
    }

    /**
     * 从文件路径读取图片,并且控制大小
     *
     * @param fileFullName 文件绝对路径
     * @return 图片, 失败返回null
     */
    public static final Bitmap loadFromFile( String fileFullName ) {
        Bitmap result;
        try {
            // Delegates with the default 1000 x 1000 cap; an empty path yields null, and an
            // IOException is printed and turned into null.
            result = revitionImageSize( fileFullName );
        } catch ( IOException e ) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * 从文件中读取图片,并且控制大小
     *
     * @param file
     * @return
     */
    public static final Bitmap loadFromFile( File file ) {
        Bitmap result;
        try {
            result = revitionImageSize( file, IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT );
        } catch ( IOException e ) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * 最大的宽度
     */
    public static final int IMAGE_MAX_WIDTH = 1000;

    /**
     * 最大的高度
     */
    public static final int IMAGE_MAX_HEIGHT = 1000;

    /**
     * 按默认的最大宽高读取图片文件
     *
     * @param fileFullName 文件绝对路径
     * @return Bitmap
     * @throws IOException
     */
    public static final Bitmap revitionImageSize( String fileFullName ) throws IOException {
        if ( TextUtils.isEmpty( fileFullName ) ) {
            return null;
        }
        return revitionImageSize( new File( fileFullName ), IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT );
    }

    /**
     * 文件缩放
     *
     * @param file
     * @param width
     * @param height
     * @return
     * @throws IOException
     */
    public static final Bitmap revitionImageSize( File file, int width, int height ) throws IOException {
        Bitmap result = null;
        if ( FileUtil.isFileExist( file ) ) {
            BufferedInputStream in = new BufferedInputStream(
                new FileInputStream( file ) );

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream( in, null, options );
            in.close();
            int i = 0;
            // Finds the smallest shift i at which both dimensions fit the limits; positive sizes
            // shift down to zero, so the loop ends for non-negative limits. Example: 3000 x 2000
            // against 1000 x 1000 fails at i = 0 and 1 and stops at i = 2 (750 x 500).
            while ( true ) {
                if ( ( options.outWidth >> i <= width ) && ( options.outHeight >> i <= height ) ) {
                    break;
                }
                i += 1;
            }

            in = new BufferedInputStream(
                new FileInputStream( file ) );

            // A new stream was opened above because the bounds pass consumed and closed the first
            // one; the shift becomes a power-of-two sample size, 4 for i = 2.
            options.inSampleSize = (int) Math.pow( 2.0D, i );
            options.inJustDecodeBounds = false;

            result = BitmapFactory.decodeStream( in, null, options );
            in.close();
        }
        return result;

    }


    /**
     * 图片数据是否为空
     *
     * @param bmp
     * @return
     */
    public static final boolean isEmptyBitmap( Bitmap bmp ) {
        // Recycled or zero-sized bitmaps count as empty, so callers treat them like null.
        if ( ( bmp == null ) || ( bmp.isRecycled() ) || ( bmp.getWidth() == 0 ) || ( bmp.getHeight() == 0 )
            ) {
            return true;
        }
        return false;
    }

    /**
     * 从中间裁剪至正方形
     *
     * @param source
     * @return
     */
    public static final Bitmap cropCenter( Bitmap source ) {
        Bitmap dest = null;
        if ( isEmptyBitmap( source ) ) {
            return null;
        }

        int length = Math.min( source.getWidth(), source.getHeight() );
        // The offsets center the square on the longer axis. Example: 300 x 200 gives side 200, x =
        // 50, y = 0.
        int x = ( source.getWidth() - length ) / 2;
        int y = ( source.getHeight() - length ) / 2;

        dest = Bitmap.createBitmap( source, x, y, length, length );
        return dest;
    }

    /**
     * 经源图转换为正方形并获取 "200 x 200 pix"的缩率图,
     *
     * @param source
     * @return
     */
    public static final Bitmap cropSquareThumb( Bitmap source ) {
        Bitmap dest = null;
        if ( isEmptyBitmap( source ) ) {
            return null;
        }

        Bitmap squareBmp = cropCenter( source );

        if ( squareBmp != null ) {
            // extractThumbnail scales the square to exactly 200 x 200.
            dest = ThumbnailUtils.extractThumbnail( squareBmp, THUMB_MAX_WIDTH, THUMB_MAX_HEIGHT );
            // An immutable square source comes back as itself, and a 200x200 one as the thumbnail.
            if ( squareBmp != source && squareBmp != dest ) {
                squareBmp.recycle();
            }
        }

        return dest;
    }

    /**
     * 获取 "200 x 200 pix"的缩率图,
     */
    public static final Bitmap cropThumb( Bitmap source ) {
        Bitmap dest = null;
        if ( isEmptyBitmap( source ) ) {
            return null;
        }

        // For a non-square source, extractThumbnail scales and crops around the center, so the
        // ends of the longer side are lost.
        dest = ThumbnailUtils.extractThumbnail( source, THUMB_MAX_WIDTH, THUMB_MAX_HEIGHT );
        return dest;
    }


    /**
     * 将Bitmap转换为可变模式
     *
     * @param imgIn
     * @return
     */
    public static Bitmap convertToMutable( Bitmap imgIn ) {
        // Pixels are parked in a memory-mapped file on external storage so that the input can be
        // recycled before the copy is allocated, which keeps only one pixel buffer in memory at a
        // time. On this path the caller's bitmap is recycled and must not be used again.
        try {
            // 需要建立一个临时文件来存储位图数据
            final File file = new File( Environment.getExternalStorageDirectory() + File.separator + "temp.tmp" );

            // 使用 "rw" 创建随机访问文件
            final RandomAccessFile randomAccessFile = new RandomAccessFile( file, "rw" );

            // 获得位图设置
            final int width = imgIn.getWidth();
            final int height = imgIn.getHeight();
            final Bitmap.Config type = imgIn.getConfig();

            // 映射从不可变位图到可修改位图的数据
            final FileChannel channel = randomAccessFile.getChannel();
            // The mapping covers rowBytes × height bytes; for example, 1280 x 720 ARGB_8888 with
            // 5120 row bytes maps 3,686,400 bytes.
            final MappedByteBuffer map = channel.map( FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height );
            imgIn.copyPixelsToBuffer( map );
            // 回收原始位图
            imgIn.recycle();
            System.gc();
            // 使其可修改！
            imgIn = Bitmap.createBitmap( width, height, type );
            // Rewinds the buffer, because copyPixelsToBuffer left its position at the end of the
            // data.
            map.position( 0 );

            // 从映射字节缓冲区内容装入可修改位图
            imgIn.copyPixelsFromBuffer( map );
            // 关闭内存映射文件
            channel.close();
            // 释放正在使用的 RandomAccessFile
            randomAccessFile.close();
            // 删除临时文件
            file.delete();
        } catch ( final FileNotFoundException e ) {
            e.printStackTrace();
        } catch ( final IOException e ) {
            e.printStackTrace();
        }
        // Without the temporary file the source is still immutable, so a mutable copy is made.
        return imgIn.isMutable() ? imgIn : imgIn.copy( imgIn.getConfig(), true );
    }

    /**
     * 将彩色图转换为黑白图
     *
     * @param bmpOriginal 彩色位图
     * @return 黑白位图
     */
    public static Bitmap toGrayscale( Bitmap bmpOriginal ) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        // RGB_565 has no alpha channel, so any transparency in the source is not kept.
        Bitmap bmpGrayscale = Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565 );
        Canvas c = new Canvas( bmpGrayscale );
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns each color into a gray of matching brightness.
        cm.setSaturation( 0 );
        ColorMatrixColorFilter f = new ColorMatrixColorFilter( cm );
        paint.setColorFilter( f );
        c.drawBitmap( bmpOriginal, 0, 0, paint );
        return bmpGrayscale;
    }
}
