/*
 * Builds a single Qiniu UploadManager eagerly when the class loads and hands it out through a
 * static getter. Files over 1 MiB are uploaded in 512 KiB chunks, and the zone comes from the
 * fkj.upload system property, or zone0 when it is unset.
 */
package com.zalviren.p.fkj.http;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

public class FileUploadManager {

    private static FileUploadManager instance = new FileUploadManager();

    final UploadManager uploadManager;

   private FileUploadManager(){


       Configuration config = new Configuration.Builder()
               .chunkSize(512 * 1024)        // 分片上传时，每片的大小
               .putThreshhold(1024 * 1024)   // 启用分片上传阀值
               .connectTimeout(10)           // 链接超时（秒）
               .responseTimeout(60)          // 服务器响应超时（秒）
               .zone(System.getProperty("fkj.upload") == null ? FixedZone.zone0   // 设置区域，指定不同区域的上传域名、备用域名、备用IP。
                       : new FixedZone(new String[]{System.getProperty("fkj.upload")}))
               .build();

       uploadManager = new UploadManager(config);
   }

   /**
    * Every call returns the same manager, so fkj.upload must be set before this class is first
    * touched.
    */
   public static  UploadManager getQiNiuInstance(){

        return instance.uploadManager;

   }

}
