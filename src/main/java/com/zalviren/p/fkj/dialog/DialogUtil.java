/*
 * Builds centered dialogs from shared layouts: two-button prompts and one-button messages. Each is
 * either a PopupWindow shown over the activity's decor view or a themed Dialog, and every variant
 * is set 270 dp wide. The popup variants named WithBg fade the activity window to half opacity
 * before showing and restore full opacity when the popup is dismissed. Two-button popups pass
 * their PopupWindow to the listener, whose default handlers dismiss it, while Dialog variants pass
 * null and dismiss themselves after the callback. Every dismissal ends in the listener's
 * onDismiss.
 */
package com.zalviren.p.fkj.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.utils.DeviceUtil;

public class DialogUtil {
    /**
     * Changes the opacity of the whole activity window (1.0 opaque, 0.5 half transparent), not
     * just a dim layer behind it. The edited params only take effect once setAttributes applies
     * them.
     */
    public static void backgroundAlpha(Activity activity, float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
    }

    /**
     * The activity alpha is changed only on the path that actually shows the popup, so the dismiss
     * listener is always there to restore it. The cast further down means the context must be an
     * Activity.
     */
    public static void showDialogWithBg(final Context context, String content, String left, String right, final OnDialogButtonClickListener listener){
        View view = View.inflate(context, R.layout.dialog_layout, null);
        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setWidth(DeviceUtil.getPixelFromDip(270));
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes key events, such as back, while it is open. The transparent
        // drawable lets the layout's own background show.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setContentView(view);
        // Runs however the popup closes, whether from the default button handlers or from the
        // caller, so restoring opacity here covers every path.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (context instanceof Activity) {
                    // Puts the activity back to fully opaque, undoing the 0.5 set before showing.
                    backgroundAlpha((Activity)context, 1.0f);
                }

                // The listener is called without a null check, so callers must always supply one.
                listener.onDismiss();
            }
        });
        TextView contentView = view.findViewById(R.id.dialog_content);
        contentView.setText(content);
        TextView leftView = view.findViewById(R.id.dialog_left_btn);
        leftView.setText(left);
        TextView rightView = view.findViewById(R.id.dialog_right_btn);
        rightView.setText(right);

        // Click sound and haptic feedback are turned off for both buttons.
        leftView.setHapticFeedbackEnabled(false);
        leftView.setSoundEffectsEnabled(false);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The default onLeftBtnClick dismisses this popup, which fires the dismiss
                // listener. An override that skips super must dismiss the popup itself or it stays
                // open.
                listener.onLeftBtnClick(popupWindow);
            }
        });

        rightView.setHapticFeedbackEnabled(false);
        rightView.setSoundEffectsEnabled(false);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRightBtnClick(popupWindow);
            }
        });

        // The cast requires an Activity context. If the activity is already finishing, nothing is
        // shown and the alpha is left untouched.
        if (!((Activity)context).isFinishing()) {
            if (context instanceof Activity) {
                backgroundAlpha((Activity)context, 0.5f);
            }

            // Anchors on the decor view with zero offsets, so the popup sits in the middle of the
            // whole window.
            popupWindow.showAtLocation(((Activity)context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Same as showDialogWithBg except that the popup neither takes focus nor reacts to outside
     * touches, so it closes only when a handler or the caller dismisses it.
     */
    public static void showDialogWithBg2(final Context context, String content, String left, String right, final OnDialogButtonClickListener listener){
        View view = View.inflate(context, R.layout.dialog_layout, null);
        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setWidth(DeviceUtil.getPixelFromDip(270));
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Without focus, key presses such as back go to the activity rather than the popup.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setContentView(view);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (context instanceof Activity) {
                    backgroundAlpha((Activity)context, 1.0f);
                }

                listener.onDismiss();
            }
        });
        TextView contentView = view.findViewById(R.id.dialog_content);
        contentView.setText(content);
        TextView leftView = view.findViewById(R.id.dialog_left_btn);
        leftView.setText(left);
        TextView rightView = view.findViewById(R.id.dialog_right_btn);
        rightView.setText(right);

        leftView.setHapticFeedbackEnabled(false);
        leftView.setSoundEffectsEnabled(false);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLeftBtnClick(popupWindow);
            }
        });

        rightView.setHapticFeedbackEnabled(false);
        rightView.setSoundEffectsEnabled(false);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRightBtnClick(popupWindow);
            }
        });

        if (!((Activity)context).isFinishing()) {
            if (context instanceof Activity) {
                backgroundAlpha((Activity)context, 0.5f);
            }

            popupWindow.showAtLocation(((Activity)context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Same focusable popup as showDialogWithBg, but the activity window's alpha is never changed,
     * so there is nothing to restore on dismissal.
     */
    public static void showDialog(final Context context, String content, String left, String right, final OnDialogButtonClickListener listener){
        View view = View.inflate(context, R.layout.dialog_layout, null);
        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setWidth(DeviceUtil.getPixelFromDip(270));
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setContentView(view);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.onDismiss();
            }
        });
        TextView contentView = view.findViewById(R.id.dialog_content);
        contentView.setText(content);
        TextView leftView = view.findViewById(R.id.dialog_left_btn);
        leftView.setText(left);
        TextView rightView = view.findViewById(R.id.dialog_right_btn);
        rightView.setText(right);

        leftView.setHapticFeedbackEnabled(false);
        leftView.setSoundEffectsEnabled(false);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLeftBtnClick(popupWindow);

            }
        });

        rightView.setHapticFeedbackEnabled(false);
        rightView.setSoundEffectsEnabled(false);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRightBtnClick(popupWindow);
            }
        });

        // Skips showing when the activity is finishing. The cast again requires an Activity
        // context.
        if (!((Activity)context).isFinishing()) {
            popupWindow.showAtLocation(((Activity)context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Dialog-based variant styled by ThemeDialog. Because it is not cancelable, back and outside
     * touches do not close it, so only the two buttons do.
     */
    public static void showDialog2(final Context context, String content, String left, String right, final OnDialogButtonClickListener listener){
        View view = View.inflate(context, R.layout.dialog_layout, null);
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                listener.onDismiss();
            }
        });

        // The width is set on the dialog window's attributes after the content is attached, and
        // the height is left to the theme and layout.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = DeviceUtil.getPixelFromDip(270);
        dialogWindow.setAttributes(params);

        TextView contentView = view.findViewById(R.id.dialog_content);
        contentView.setText(content);
        TextView leftView = view.findViewById(R.id.dialog_left_btn);
        leftView.setText(left);
        TextView rightView = view.findViewById(R.id.dialog_right_btn);
        rightView.setText(right);

        leftView.setHapticFeedbackEnabled(false);
        leftView.setSoundEffectsEnabled(false);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null is passed because there is no PopupWindow, so the default handler does
                // nothing. The dialog is dismissed here after the callback, which then leads to
                // onDismiss.
                listener.onLeftBtnClick(null);
                dialog.dismiss();
            }
        });

        rightView.setHapticFeedbackEnabled(false);
        rightView.setSoundEffectsEnabled(false);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRightBtnClick(null);
                dialog.dismiss();
            }
        });

        // The dialog is shown only while the activity is not finishing, and the cast requires an
        // Activity context.
        if (!((Activity)context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Identical to showDialog2 except for the ThemeDialogWithBg style. Any backdrop comes from
     * that style, not from backgroundAlpha.
     */
    public static void showDialog2WithBg(final Context context, String content, String left, String right, final OnDialogButtonClickListener listener){
        View view = View.inflate(context, R.layout.dialog_layout, null);
        final Dialog dialog = new Dialog(context, R.style.ThemeDialogWithBg);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                listener.onDismiss();
            }
        });

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = DeviceUtil.getPixelFromDip(270);
        dialogWindow.setAttributes(params);

        TextView contentView = view.findViewById(R.id.dialog_content);
        contentView.setText(content);
        TextView leftView = view.findViewById(R.id.dialog_left_btn);
        leftView.setText(left);
        TextView rightView = view.findViewById(R.id.dialog_right_btn);
        rightView.setText(right);

        leftView.setHapticFeedbackEnabled(false);
        leftView.setSoundEffectsEnabled(false);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs first with null, then the dialog closes itself.
                listener.onLeftBtnClick(null);
                dialog.dismiss();
            }
        });

        rightView.setHapticFeedbackEnabled(false);
        rightView.setSoundEffectsEnabled(false);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRightBtnClick(null);
                dialog.dismiss();
            }
        });

        if (!((Activity)context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * One-button message dialog that is returned so the caller can dismiss it later. It is shown
     * at once, and the context is not cast to Activity here.
     */
    public static Dialog showMsgDialogWithBg(final Context context, String content, String btnText, final OnMsgDialogButtonClickListener listener){
        View view = View.inflate(context, R.layout.dialog_msg_layout, null);
        final Dialog dialog = new Dialog(context, R.style.ThemeDialogWithBg);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The listener is optional for message dialogs, so each callback checks for null.
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = DeviceUtil.getPixelFromDip(270);
        dialogWindow.setAttributes(params);

        TextView contentView = view.findViewById(R.id.dialog_content);
        contentView.setText(content);
        // The single button comes from dialog_msg_layout, not from the two-button layout.
        TextView btnView = view.findViewById(R.id.dialog_btn);
        btnView.setText(btnText);

        btnView.setHapticFeedbackEnabled(false);
        btnView.setSoundEffectsEnabled(false);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal is requested before the button callback, the reverse of the two-button
                // Dialog variants. The callback receives the clicked button view.
                dialog.dismiss();
                if (listener != null) {
                    listener.onBtnClick(view);
                }
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Same as showMsgDialogWithBg with the ThemeDialog style, and it returns nothing, so the
     * caller has no handle to close it.
     */
    public static void showMsgDialog(final Context context, String content, String btnText, final OnMsgDialogButtonClickListener listener){
        View view = View.inflate(context, R.layout.dialog_msg_layout, null);
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = DeviceUtil.getPixelFromDip(270);
        dialogWindow.setAttributes(params);

        TextView contentView = view.findViewById(R.id.dialog_content);
        contentView.setText(content);
        TextView btnView = view.findViewById(R.id.dialog_btn);
        btnView.setText(btnText);

        btnView.setHapticFeedbackEnabled(false);
        btnView.setSoundEffectsEnabled(false);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onBtnClick(view);
                }
            }
        });

        // Unlike the two-button Dialog variants, this shows without checking whether the activity
        // is finishing.
        dialog.show();
    }

    /**
     * Abstract base with working defaults, so subclasses override only the callbacks they need.
     * The button defaults close the given popup, and onDismiss does nothing.
     */
    public static abstract class OnDialogButtonClickListener {
        public void onLeftBtnClick(PopupWindow popupWindow) {
            // The Dialog variants pass null, which makes the default a no-op because those dialogs
            // dismiss themselves.
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }

        public void onRightBtnClick(PopupWindow popupWindow) {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }

        /**
         * Called from every variant's dismiss listener, after any opacity restore in the WithBg
         * popups.
         */
        public void onDismiss() {
        }
    }

    /**
     * Both methods must be implemented, though a null listener may be passed to the message
     * dialogs.
     */
    public interface OnMsgDialogButtonClickListener {
        void onDismiss();

        /**
         * Receives the clicked button view, called after dismissal has been requested.
         */
        void onBtnClick(View view);
    }
}
