/*
 * Application subclass that owns app-wide plumbing: a main-thread handler, one background
 * HandlerThread for queued work, the ApiAdapter built from the Retrofit Api, the screen size read
 * at startup, and a per-class cache of service instances. Services are created lazily by
 * reflection in getService and put themselves into the cache through registerService from their
 * own constructor, so later lookups for the same class return that instance.
 */
package com.zalviren.p.fkj.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.WindowManager;

import com.zalviren.p.fkj.http.Api;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.RRetrofit;
import com.zalviren.p.fkj.utils.ASSERTS;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class BaseApplication extends Application {
    /**
     * Keyed by the exact runtime class, so a subclass is cached under its own class, not its
     * parent's.
     */
    private Map<Class<? extends BaseService>, BaseService> serviceGroup = new HashMap<>();
    private static Handler handler;
    private HandlerThread workThread;
    private Handler workHandler;
    private ApiAdapter apiAdapter;
    public static int screenWidth;
    public static int  screenHeight;

    public void runOnMain(Runnable runnable) {
        ASSERTS.isOnThread();
        handler.post(runnable);
    }

    public void runOnWorkThread(Runnable runnable) {
        if (runnable != null) {
            workHandler.post(runnable);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A no-argument Handler binds to the looper of the calling thread, which here is the main
        // thread running onCreate.
        handler = new Handler();
        apiAdapter = new ApiAdapter(RRetrofit.create(Api.class));

        // Work posted through runOnWorkThread runs one task at a time on this single thread, in
        // posting order.
        workThread = new HandlerThread("工作线程");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth=wm.getDefaultDisplay().getWidth();
        screenHeight=wm.getDefaultDisplay().getHeight();
    }

    public ApiAdapter getApiAdapter() {
        return apiAdapter;
    }


    void registerService(BaseService baseService) {
        serviceGroup.put(baseService.getClass(), baseService);
    }

    /**
     * Checks the cache first; on a miss it calls the service's public (BaseApplication)
     * constructor, whose registration fills the cache. If that constructor is missing or throws,
     * the exception is printed and null is returned.
     */
    protected  <T extends BaseService>  T getService(Class<T> serviceClass) {
        T service = (T) serviceGroup.get(serviceClass);
        if (service == null) {
            try {
                Constructor<T> constructor = serviceClass.getConstructor(BaseApplication.class);
                service = constructor.newInstance(this);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return service;
    }
}
