/*
 * A title bar built in code: a back ImageButton on the left, a white centred title and a TextView
 * on the right. They are added in that order, so child 0 is the back button and child 1 the title,
 * and MapViewActivityTest reads them by those indices. One shared listener routes clicks: the back
 * button goes to onBackClick and any other view to onRightClick. Until setClickCallback gives a
 * callback, clicks do nothing.
 */
package com.lannerex.lannerex900.mapView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannerex.lannerex900.R;

/**
 * 标题栏: 左边返回按钮, 中间标题, 右边按钮
 */
public class NavigationView extends RelativeLayout {
    private final TextView titleView;
    private ClickCallback clickCallback;

    public interface ClickCallback {
        void onRightClick();

        void onBackClick();
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Final so the anonymous listener can compare the clicked view against it.
        final ImageButton backBtn = new ImageButton(context);
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickCallback == null) {
                    return;
                }
                // Compared by identity: every view but the back button counts as the right button.
                if (v == backBtn) {
                    clickCallback.onBackClick();
                } else {
                    clickCallback.onRightClick();
                }
            }
        };
        backBtn.setImageResource(R.drawable.back_btn);
        backBtn.setOnClickListener(clickListener);
        // MATCH_PARENT height makes the button's touch area as tall as the bar.
        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        backParams.addRule(ALIGN_PARENT_LEFT);
        addView(backBtn, backParams);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        // Taken as sp by TextView.setTextSize, so the title scales with the user's font setting.
        titleView.setTextSize(18);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleView, titleParams);

        // 右边按钮: 地图界面没有给它文字, 点击交给 onRightClick
        TextView rightBtn = new TextView(context);
        rightBtn.setOnClickListener(clickListener);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        addView(rightBtn, rightParams);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }
}
