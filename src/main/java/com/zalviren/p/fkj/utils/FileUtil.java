/*
 * Manages an app folder on external storage plus small file operations. ROOT is a "shijiu"
 * directory at the external storage root; I_ROOT is the same path, and T_ROOT is a hidden ".t"
 * subfolder that checkRoot marks with a .nomedia file so media scanners skip it. The save,
 * existence and rename helpers accept any path and report failure as false instead of throwing.
 */
package com.zalviren.p.fkj.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    private static final String ROOT = Environment.getExternalStorageDirectory() + File.separator + "shijiu";
    private static final String T_ROOT = ROOT + File.separator + ".t";

    /**
     * Identical to ROOT, so checkIRoot re-checks the directory that checkRoot has just ensured.
     */
    private static final String I_ROOT = ROOT;

    private static final String NOMEDIA = ".nomedia";

    public static File getRootFile() {
        return new File(ROOT);
    }

    public static File getIRootFile() {
        return new File(I_ROOT);
    }

    public static File getTRootFile() {
        return new File(T_ROOT);
    }


    public static boolean checkRoot() {
        File root = getRootFile();
        // Passes if ROOT already is a directory or mkdirs creates it; a plain file with that name
        // makes mkdirs fail, and the method returns false.
        if ((!root.exists() || !root.isDirectory()) && !root.mkdirs()) {
            return false;
        }

        if (!checkIRoot() || !checkTRoot()) {
            return false;
        }
        return true;
    }

    /**
     * SD卡的剩余空间小于 10M
     *
     * @return
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean checkSDSize() {
        // Returns true when free space is below 10 MiB (10,485,760 bytes); for example, 4096-byte
        // blocks with 2000 available give 8,192,000 bytes and true. The long getters need API 18,
        // which is why the method carries the annotation.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        long remainingSpace = blockSize * availableBlocks;
        //小于10M
        if (remainingSpace >= 1024 * 1024 * 10) {
            return false;
        }
        return true;
    }

    private static boolean checkIRoot() {
        File file = getIRootFile();
        if ((!file.exists() || !file.isDirectory()) && !file.mkdirs()) {
            return false;
        }
        return true;
    }

    private static boolean checkTRoot() {
        boolean result = false;
        File file = getTRootFile();
        if ((!file.exists() || !file.isDirectory()) && !file.mkdirs()) {
            return result;
        }
        File f = new File(file, NOMEDIA);
        try {
            // An existing .nomedia file is left as it is; a directory with that name makes
            // createNewFile fail, and the method returns false.
            if ((!f.exists() || !f.isFile()) && !f.createNewFile()) {
                return result;
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 将图片保存为本地文件
     *
     * @param bmp
     * @param fileFullName
     * @return
     */
    public static boolean saveBmpToFile(Bitmap bmp, String fileFullName) {
        if (TextUtils.isEmpty(fileFullName)) {
            return false;
        }

        // Always JPEG at quality 100; the empty-name check repeats the one in saveBitmap.
        return saveBitmap(bmp, fileFullName, Bitmap.CompressFormat.JPEG, 100);
    }

    public static boolean saveBitmap(Bitmap bmp, String fileFullName, Bitmap.CompressFormat format, int quality) {
        boolean result = false;
        // An empty bitmap, an empty name or a quality outside 0..100 returns false before anything
        // touches the disk.
        if ((BitmapUtil.isEmptyBitmap(bmp)) || (TextUtils.isEmpty(fileFullName)) || (quality < 0)
                || (quality > 100)) {
            return result;
        }

        FileOutputStream out = null;
        try {
            File f = new File(fileFullName);
            File dir = f.getParentFile();
            // Missing parent directories are created here; if mkdirs fails, opening the stream
            // throws an IOException, which is caught and yields false.
            if ((!dir.exists()) || (!dir.isDirectory())) {
                dir.mkdirs();
            }

            // Any existing file is deleted first so that the new image replaces it.
            if (f.exists()) {
                f.delete();
            }
            out = new FileOutputStream(f);
            bmp.compress(format, quality, out);
            out.flush();
            out.close();
            // Nulling the stream after a normal close keeps the finally block from closing it
            // again; that block then closes only streams left open by an exception.
            out = null;
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * 判断文件夹是否存在
     *
     * @param dirFullName
     * @return
     */
    public static boolean isDirExist(String dirFullName) {
        boolean result = false;
        if (!TextUtils.isEmpty(dirFullName)) {
            File file = new File(dirFullName);
            // Both checks are required; a regular file at this path gives false.
            if ((file.isDirectory()) && (file.exists())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 判断文件是否存在
     *
     * @param fileFullName
     * @return
     */
    public static boolean isFileExist(String fileFullName) {
        boolean result = false;
        if (!TextUtils.isEmpty(fileFullName)) {
            File file = new File(fileFullName);
            // A directory at this path gives false, since only regular files count.
            if ((file.isFile()) && (file.exists())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 判断文件是否存在
     *
     * @param file
     * @return
     */
    public static boolean isFileExist(File file) {
        boolean result = false;
        if (file != null) {
            if ((file.isFile()) && (file.exists())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 修改文件的名字
     *
     * @param path
     * @param oldSimpleName
     * @param newSimpleName
     * @return
     */
    public static boolean renameFile(String path, String oldSimpleName, String newSimpleName) {
        if ((TextUtils.isEmpty(path)) || (TextUtils.isEmpty(oldSimpleName)) || (TextUtils.isEmpty(newSimpleName))) {
            return false;
        }
        // Both names are joined to the same folder, so this renames only within one directory.
        return renameFile(path + File.separator + oldSimpleName, path
                + File.separator + newSimpleName);
    }

    /**
     * 修改文件的名字
     *
     * @param oldFullName
     * @param newFullName
     * @return
     */
    public static boolean renameFile(String oldFullName, String newFullName) {
        boolean result = false;
        if ((TextUtils.isEmpty(oldFullName)) || (TextUtils.isEmpty(newFullName))) {
            return result;
        }

        // An empty argument, a missing source, an existing target or a failed renameTo gives
        // false. Identical names return true.
        if (!oldFullName.equals(newFullName)) {
            File oldfile = new File(oldFullName);
            File newfile = new File(newFullName);
            if (!oldfile.exists()) {
                return result;
            }

            if (newfile.exists()) {
                System.out.println(newFullName + "已经存在！");
                return result;
            } else if (!oldfile.renameTo(newfile)) {
                return result;
            }
        } else {
            System.out.println("新文件名和旧文件名相同...");
        }

        result = true;
        return result;
    }
}
