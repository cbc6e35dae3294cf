/*
 * Keeps one styled toast and one plain toast in static fields and reuses them, so a new message
 * replaces the text of the toast already showing instead of queuing another one.
 */
package com.zalviren.p.fkj.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalviren.p.fkj.R;

public class ToastUtils {
    private static Toast toast;

    private static Toast simpleToast;

    public static void dialogToast(Context context, final String str, int time) {
        // Styling and the duration are applied only when the toast is first made. Later calls keep
        // the first context and time and change only the text.
        if (toast == null) {
            toast = Toast.makeText(context, str, time);
            toast.setGravity(Gravity.CENTER, 0, 0);
            ViewGroup layout = (ViewGroup) toast.getView();
            // From Android 11 on (targetSdk 30+) a text toast has no view to style; it shows plain.
            if (layout != null) {
                layout.setBackgroundResource(R.drawable.shape_toast_bg);
                ImageView img = new ImageView(context);
                img.setImageResource(R.drawable.app_logo);
                layout.addView(img, 0);

                TextView textView = layout.findViewById(
                        android.R.id.message);
                textView.setGravity(Gravity.BOTTOM);
                textView.setTextColor(Color.WHITE);
            }
        }
        toast.setText(str);
        toast.show();
    }

    public static void showToast(Context context, final String val) {

        if (simpleToast == null) {
            // Made once with empty text, then given new text through setText on every call.
            simpleToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        }
        simpleToast.setText(val);
        simpleToast.show();

    }

}
