/*
 * Custom layout that lists people, each row showing "name:address" with a location button and a
 * call button. setArrayList copies the given list and installs a new adapter. The location button
 * hands the row's userInfo to mCallBack, which the owner must set before any tap. The call button
 * dials the row's phone number only when CALL_PHONE has been granted.
 */
package com.lannerex.lannerex900.mapView;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannerex.lannerex900.R;

import java.util.ArrayList;

public class PositionListView extends LinearLayout {

    public MyCallBack mCallBack;
    /**
     * Rows read this field directly, and setArrayList replaces it with a copy instead of changing
     * it in place.
     */
    public ArrayList<userInfo> arrayList= new ArrayList<userInfo>();
    private ListView listView;
    public final class ViewHolder{
        public TextView titleView;
        public ImageButton leftBtn;
        public ImageButton callBtn;
    }

    public PositionListView(Context context, AttributeSet attrs) {
        super(context, attrs);  //必须要加这一句话，否则报错无法在 xml 中加入自定义View
        LayoutInflater.from(context).inflate(R.layout.list_view,this);
        listView = findViewById(R.id.list_View);
    }

    public void setArrayList(ArrayList arr) {
        arrayList =new ArrayList<userInfo>(arr);
        // An empty list installs no adapter.
        if(arrayList.size()!=0) {
            listView.setAdapter(new MyAdapter(getContext()));
        }
    }
    private class MyAdapter extends BaseAdapter {
        private  LayoutInflater mInflater;
        public MyAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return arrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertview, ViewGroup viewGroup) {
            ViewHolder holder=null;
            // A new row is inflated once with a fixed height of 88 pixels, and its child views are
            // cached in a ViewHolder set as its tag. A recycled row takes its views from that tag
            // instead of looking them up again.
            if(convertview==null){
                convertview=mInflater.inflate(R.layout.list_view_item,null);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,88);
                convertview.setLayoutParams(lp);
                holder =new ViewHolder();
                holder.leftBtn   = convertview.findViewById(R.id.locationBtn);
                holder.titleView = convertview.findViewById(R.id.itemTitle);
                holder.callBtn   = convertview.findViewById(R.id.callBtn);
                convertview.setTag(holder);
            }else{
                holder=(ViewHolder)convertview.getTag();
            }
            if (i<arrayList.size()){
                userInfo info = (userInfo) getItem(i);
                holder.titleView.setText(info.name+":"+info.address);
                // Listeners are replaced on every bind so that a recycled row acts on the item it
                // is showing now rather than on an earlier one.
                holder.leftBtn.setOnClickListener(new ButtonOnClickListener(info,i,"location"));
                holder.callBtn.setOnClickListener(new ButtonOnClickListener(info,i,"call"));
            }
            return convertview;
        }
    }

    public interface MyCallBack {
        void locationCallBack(userInfo currentUserInfo);
    }

    private class ButtonOnClickListener implements OnClickListener {

        Integer index;
        userInfo info;
        String type;

        public ButtonOnClickListener(userInfo info,Integer i,String type) {
            this.type =type;
            this.index = i;
            this.info = info;
        }

        @Override
        public void onClick(View view) {

           if (type=="location"){
               mCallBack.locationCallBack(info);
           }else if (type=="call"){
               String phone = info.phone;
               Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));
               // Without the permission the tap does nothing and no prompt is shown.
               if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                   getContext().startActivity(intent);
               }
           }else {
               Log.i("------分割线--------》》","不进行 任何操作");
           }
        }
    }
}
