/*
 * Application subclass that, in onCreate, stores itself as a static singleton, starts Umeng
 * analytics through MobclickAgent, and initializes Fresco with an OkHttp-backed image pipeline. It
 * then asks a LocalDataService, obtained from the base class, to load login information. The
 * memory callbacks work on that same pipeline: onLowMemory always clears Fresco's memory caches,
 * while onTrimMemory clears them only from TRIM_MEMORY_MODERATE upward, through a static helper
 * that other code can also call.
 */
package com.zalviren.p.fkj;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.common.memory.NoOpMemoryTrimmableRegistry;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig;
import com.zalviren.p.fkj.base.BaseApplication;
import com.zalviren.p.fkj.service.LocalDataService;
import com.umeng.analytics.MobclickAgent;

import okhttp3.OkHttpClient;

public class FkjApplication extends BaseApplication {
    /**
     * Set once in onCreate after the base class has run, so it is null until the application
     * object has been created.
     */
    private static FkjApplication instance;

    public static FkjApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        String source = getApplicationInfo().sourceDir;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        /**************************友盟分析统计-start*************************************/
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        //启动统计(提供appKey,渠道名称)
        MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(this, "YOUR_UMENG_APP_KEY", "");
        MobclickAgent.startWithConfigure(config);
        /**************************友盟分析统计-end*************************************/
        //start 图片内存管理
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        OkHttpClient okhttpClient = new OkHttpClient.Builder().build();
        // RGB_565 stores 2 bytes per pixel with no alpha, half of ARGB_8888. The no-op trimmable
        // registry keeps Fresco from trimming on its own, so releasing the caches depends on the
        // memory callbacks in this class.
        ImagePipelineConfig imagePipelineConfig = OkHttpImagePipelineConfigFactory
                .newBuilder(this, okhttpClient)
                .setProgressiveJpegConfig(new SimpleProgressiveJpegConfig())
                .setBitmapsConfig(Bitmap.Config.RGB_565)
                .setMemoryTrimmableRegistry(new NoOpMemoryTrimmableRegistry())
                .setResizeAndRotateEnabledForNetwork(true)
                .setDownsampleEnabled(true)
                .build();
        // Must run before anything uses ImagePipelineFactory.getInstance(), including onLowMemory
        // and trimMemory.
        Fresco.initialize(this, imagePipelineConfig);
        //end 图片内存管理
        LocalDataService service = getService(LocalDataService.class);
        // Runs last, after analytics and the image pipeline are set up.
        service.initLoginInfo();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        //清除内存缓存
        ImagePipelineFactory.getInstance().getImagePipeline().clearMemoryCaches();
    }

    /**
     * Clears caches only for levels at or above TRIM_MEMORY_MODERATE, such as
     * TRIM_MEMORY_COMPLETE; the lighter running levels and TRIM_MEMORY_UI_HIDDEN leave them alone.
     * Any exception from the pipeline is swallowed, so a trim request never throws to its caller.
     */
    public static void trimMemory(int level) {
        if (level >= TRIM_MEMORY_MODERATE) {
            try {
                //清除内存缓存
                ImagePipelineFactory.getInstance().getImagePipeline().clearMemoryCaches();
            } catch (Exception e) {
            }
        }
    }
}
