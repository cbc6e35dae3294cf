/*
 * Shows the place-editing screen by inflating its layout; it binds no service and handles no input
 * or service events.
 */
package com.zalviren.p.fkj.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.base.BaseActivity;

public class ModifyPlaceActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_place);
    }
}
