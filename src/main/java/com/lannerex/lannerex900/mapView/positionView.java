/*
 * Overlay view that shows a reverse-geocoded address as its title and a tip line below it, with a
 * public location button for the owner to wire up. Only the XML constructor inflates the layout. A
 * view built with the one-argument constructor has null text views, so setTipStr and setResult
 * need the XML form.
 */
package com.lannerex.lannerex900.mapView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.lannerex.lannerex900.R;

public class positionView extends RelativeLayout {

    private TextView titleText;
    private TextView tipsText;
    public ImageButton locationBtn;
   public ReverseGeoCodeResult result;
   public String tipStr;

    public positionView(Context context) {
        super(context);
    }

    public positionView(Context context, AttributeSet attrs) {
        super(context, attrs);  //必须要加这一句话，否则报错无法在 xml 中加入自定义View
        LayoutInflater.from(context).inflate(R.layout.position_view,this);
        titleText = findViewById(R.id.title_tv);
        tipsText  = findViewById(R.id.tips);
        locationBtn  = findViewById(R.id.left_btn);

    }

    public void setTipStr(String tip){
        tipStr = tip;
        tipsText.setText(tip);
    }

    public void  setResult(ReverseGeoCodeResult geoCodeResult){
        result = geoCodeResult;
        String address = result.getAddress();
        // A null address is shown as a single space.
        if (address==null){
            address = " ";
        }
        titleText.setText(address);
    }
}
