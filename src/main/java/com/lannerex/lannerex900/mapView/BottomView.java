/*
 * Wraps a Dialog whose content is one inflated layout and shows it pinned to the bottom of the
 * screen at full width. Callers fill the layout through getView and set the animation and height
 * before showBottomView, because those two values are read only while it shows. Settings changed
 * after that take effect on the next show.
 */
package com.lannerex.lannerex900.mapView;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * 从屏幕底部弹出的菜单
 */
public class BottomView {
    private final Dialog dialog;
    private final View view;
    /**
     * Zero means none was set, and then the dialog keeps its theme's window animation.
     */
    private int animationStyle;
    /**
     * Passed to setLayout as the window height, so a value in pixels fixes the height;
     * WRAP_CONTENT sizes the window to its content.
     */
    private int maxHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public BottomView(Context context, int theme, int resource) {
        dialog = new Dialog(context, theme);
        // Inflated with no parent, so the root's own layout params are dropped and the size comes
        // only from setLayout in showBottomView.
        view = LayoutInflater.from(context).inflate(resource, null);
    }

    public void setAnimation(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    public View getView() {
        return view;
    }

    public void setMaxHeight(int height) {
        maxHeight = height;
    }

    public void showBottomView(boolean canceledOnTouchOutside) {
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
        if (animationStyle != 0) {
            window.setWindowAnimations(animationStyle);
        }
        dialog.show();
    }

    public void dismissBottomView() {
        dialog.dismiss();
    }
}
