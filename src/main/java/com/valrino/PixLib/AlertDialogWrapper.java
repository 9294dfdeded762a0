package com.valrino.PixLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/**
 * An AlertDialog for one activity, set up through plain setters and shown once. Buttons, width,
 * shadow colour and immersive mode are set before show(); show() applies them.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class AlertDialogWrapper {

    // System-UI flags kept by setImmersive: hidden navigation bar, and hidden status bar.
    @SuppressWarnings("deprecation")
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    @SuppressWarnings("deprecation")
    private static final int FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    private final Activity activity;
    private final AlertDialog dialog;
    private int shadowColor;
    private int width;
    private boolean keepImmersive;
    private boolean keepFullscreen;
    /** The coloured shade laid over the activity while the dialog shows; null without one. */
    private View shade;

    public AlertDialogWrapper(Activity activity) {
        this.activity = activity;
        this.dialog = new AlertDialog.Builder(activity).create();
        // However the dialog goes away (button, back, outside touch), the shade goes with it.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                AlertDialogWrapper.this.removeShade();
            }
        });
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setMessageText(String message) {
        dialog.setMessage(message);
    }

    /** Must come before show(). A null listener makes the button just close the dialog. */
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }

    /** Must come before show(). A null listener makes the button just close the dialog. */
    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    /**
     * The colour laid over the activity behind the dialog, in place of the system's grey dim.
     * 0 keeps the default dim.
     */
    public void setShadowColor(int color) {
        this.shadowColor = color;
    }

    /** Dialog width in pixels; 0 or less keeps the theme's width. */
    public void setWidth(int px) {
        this.width = px;
    }

    /**
     * Keeps the activity's immersive (hidden navigation bar) and fullscreen (hidden status bar)
     * system-UI flags on the dialog window, so showing the dialog does not bring the bars back.
     */
    public void setImmersive(boolean immersive, boolean fullscreen) {
        this.keepImmersive = immersive;
        this.keepFullscreen = fullscreen;
    }

    @SuppressWarnings("deprecation")
    public void show() {
        Window window = dialog.getWindow();
        boolean keepFlags = (keepImmersive || keepFullscreen) && window != null;
        // A window that cannot take focus while it is added does not reset the system UI.
        if (keepFlags)
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (shadowColor != 0 && window != null)
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
        if (window == null)
            return;
        // The shade lies in the activity's window, so it is under the dialog's window.
        if (shadowColor != 0)
            addShade();
        if (width > 0)
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (keepFlags) {
            Window host = activity.getWindow();
            int mask = (keepImmersive ? IMMERSIVE_FLAGS : 0) | (keepFullscreen ? FULLSCREEN_FLAGS : 0);
            window.getDecorView().setSystemUiVisibility(host.getDecorView().getSystemUiVisibility() & mask);
            if (keepFullscreen && (host.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
        removeShade();
    }

    /** Null until show() has created the buttons, or when no positive button was set. */
    public Button getPositiveButton() {
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    private void addShade() {
        removeShade();
        View decor = activity.getWindow().getDecorView();
        if (!(decor instanceof ViewGroup))
            return;
        View v = new View(activity);
        v.setBackgroundColor(shadowColor);
        ((ViewGroup) decor).addView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.shade = v;
    }

    private void removeShade() {
        View v = this.shade;
        this.shade = null;
        if (v != null && v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
    }
}
