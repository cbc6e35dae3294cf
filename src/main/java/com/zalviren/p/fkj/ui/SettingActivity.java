/*
 * Settings screen that shows the total cache size, clears caches, opens ModifyPwdActivity and logs
 * out through MainActivity.logout. getCache always counts the internal cache directory. When
 * external storage is mounted it also counts the external cache directory and a folder named fkj
 * at the root of external storage, then formats the total with CacheUtils. Clearing calls
 * CacheUtils.cleanApplicationData with the same folder name and then measures again to refresh the
 * label.
 */
package com.zalviren.p.fkj.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;
import com.zalviren.p.fkj.service.LocalDataService;
import com.zalviren.p.fkj.utils.CacheUtils;
import com.zalviren.p.fkj.utils.ToastUtils;

import java.io.File;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private LocalDataService localDataService;
    private TextView cacheSizeView;
    private ProgressDialog pd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        localDataService = bindService(LocalDataService.class);

        findViewById(R.id.setting_clear_cache).setOnClickListener(this);
        findViewById(R.id.setting_modify_pwd).setOnClickListener(this);
        findViewById(R.id.setting_about_me).setOnClickListener(this);
        findViewById(R.id.setting_logout).setOnClickListener(this);

        cacheSizeView = findViewById(R.id.setting_cache);
        // If measuring fails, the label is left empty and the screen still opens.
        try {
            String cacheSize = getCache();
            cacheSizeView.setText("(" + cacheSize + ")");
        } catch (Exception e) {
            e.printStackTrace();
            cacheSizeView.setText("");
        }
    }

    private String getCache() throws Exception {
        File cacheDir = this.getCacheDir();
        long cacheSize = CacheUtils.getFolderSize(cacheDir);
        // The external locations are counted only when the storage state is MEDIA_MOUNTED.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            cacheSize += CacheUtils.getFolderSize(this
                    .getExternalCacheDir());
            cacheSize += CacheUtils.getFolderSize(new File(
                    Environment.getExternalStorageDirectory(), "fkj"));
        }
        return CacheUtils.getFormatSize(cacheSize);
    }

    private void clearCache() {
        // The folder name here matches the one measured in getCache, so the label reflects the
        // folder that was cleared.
        CacheUtils.cleanApplicationData(this, "fkj");
        String cacheSize = null;
        try {
            cacheSize = getCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // cacheSize stays null when measuring again fails, and the label is then blanked. The
        // success toast is shown either way.
        cacheSizeView.setText(cacheSize == null ? "" : "(" + cacheSize + ")");
        ToastUtils.dialogToast(this, "清除缓存成功", 1000);
    }

    private void logout() {
        MainActivity.logout(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_clear_cache:
                clearCache();
                break;
            case R.id.setting_logout:
                logout();
                break;
            case R.id.setting_modify_pwd:
                Intent intent = new Intent(this, ModifyPwdActivity.class);
                startActivity(intent);
                break;
        }
    }
}
