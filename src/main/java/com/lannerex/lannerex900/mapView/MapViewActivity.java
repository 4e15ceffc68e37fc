/*
 * Shows a shared-position map. The Baidu location SDK tracks the device, draws it on the map and
 * posts each fix to a position endpoint. A timer polls the server every 10 seconds for the other
 * party's positions: guides when the stored "type" is 1, tourists otherwise. The people parsed
 * from each poll are reverse-geocoded one at a time. Each geocode callback advances the shared
 * `index` and starts the next lookup. isGeoFinished lets only one such chain run at once, and it
 * holds off polling and uploads while a chain runs. Results fill the position views, the map
 * markers and, for tourists, the list in the bottom sheet.
 */
package com.lannerex.lannerex900.mapView;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.lannerex.lannerex900.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapViewActivity extends Activity implements OnGetGeoCoderResultListener {

    /**
     * The first fix zooms to level 18. Later fixes only recenter the map and keep the user's zoom.
     */
    boolean isFirstLocation = true;// 是否首次定位
    DisplayMetrics displayMetrics;
    /**
     * Collects tourists whose address has been resolved during the current chain. It is emptied
     * when the chain publishes its results.
     */
    ArrayList<userInfo> arrayList;
    /**
     * Holds the last completed tourist list, which the bottom sheet displays. It is replaced only
     * when a chain ends, so the sheet never sees a half-resolved list.
     */
    ArrayList<userInfo> showArrayList;
    /**
     * Guides from the latest poll. The list is created only when type is 1, so in tourist mode
     * analyzingGuiders skips its loop.
     */
    ArrayList<userInfo> tempGuidersList;
    /**
     * Tourists with coordinates from the latest poll. This is the input of the tourist geocode
     * chain, read at position `index`. It stays null in guide mode.
     */
    ArrayList<userInfo> tempArrayList;
    private BottomView bottomView;
    NavigationView navigationView;

    private PositionListView lv_menu_list;
    RelativeLayout mainLayout;
    private ImageButton bottomBtn;
    public String groupId;

    /* UI */
    public positionView myPositionV;
    public positionView guiderPositionV;
    public positionView localGuiderPositionV;
    MapView mMapView = null; // 地图View
    /**
     * Base of every position request. Each endpoint appends the stored "uuid" and, for polls, the
     * group id.
     */
    public static final String USER_API_URL = "https://api.tourmap.example";

    public static final String TAG = "-----网络请求---》";
    public static final String SPACE = "  ";

    /**
     * Stays true until the first server list starts a chain. While it is true, geocode results
     * describe the device itself and go to myPositionV. Nothing here sets it back to true.
     */
    boolean isShowSelf = true;
    /**
     * False while a chain of reverse geocodes over `tempArrayList` or `tempGuidersList` is running.
     */
    boolean isGeoFinished = true;
    /* 百度地图参数 */
    BaiduMap mBaiduMap = null;
    public MyLocationListenner myListener = new MyLocationListenner();
    LocationClient mLocClient;

    // 搜索模块
    GeoCoder mSearch = null;
    /**
     * Position in the current temporary list of the person whose reverse geocode is in flight. The
     * result callback reads it to know whom the result belongs to.
     */
    int index = 0;

    /**
     * Created during activity construction on the main thread, so posted runnables run UI work
     * there even when they are posted from the polling threads.
     */
    private Handler handler = new Handler();
    Timer mTimer;
    TimerTask mTimerTask;
    /**
     * Milliseconds. The first poll runs 10 s after start, then one runs every 10 s.
     */
    int mTime = 10000;//定时器间隔时间

    /**
     * The stored "type" selects guide mode (1) or tourist mode (anything else). "uuid" goes into
     * request URLs.
     */
    SharedPreferences sp;

    /**
     * True only between onResume and onPause.
     */
    public static boolean isForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are loaded before the init calls because initNavigationView, initMapView and
        // initData all branch on "type". initMapView must come before setListener, which uses
        // mBaiduMap.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mainLayout = new RelativeLayout(this);
        setContentView(R.layout.mapview);
        groupId = getIntent().getStringExtra("groupId");
        sp = getSharedPreferences("SharedPreferences", MODE_PRIVATE);
        initNavigationView();//创建navi菜单
        initMapView();// 初始化map相关
        setListener();//设置marker和MapClick的listener
        // initData posts its layout work, and the posted work runs after onCreate returns. By then
        // displayMetrics, assigned below, is set.
        initData();//创建UI

        initTimer();

        displayMetrics = getResources().getDisplayMetrics();

        // 初始化自定义的positionView
        myPositionV = findViewById(R.id.position_view);
        myPositionV.setTipStr(" 我的位置 ");
        myPositionV.setBackgroundResource(R.drawable.user_bg);

        // Recenters on the latest geocode result stored in myPositionV.
        myPositionV.locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToLocation(myPositionV.result);
            }
        });
    }

    private void initData() {
        // Guide mode only needs the guide list. Tourist mode needs the three tourist lists and the
        // bottom-sheet button.
        if (sp.getInt("type", 0) == 1) {
            tempGuidersList = new ArrayList<userInfo>();
        } else {
            showArrayList = new ArrayList<userInfo>();
            arrayList = new ArrayList<userInfo>();
            tempArrayList = new ArrayList<userInfo>();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    bottomBtn = findViewById(R.id.function_topBtn);
                    bottomBtn.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomBtn.getLayoutParams();
                    // Each margin is a third of the screen width, which leaves the button the
                    // middle third. On a 1080 px wide screen that is 360 px on each side.
                    layoutParams.leftMargin = displayMetrics.widthPixels / 3;
                    layoutParams.rightMargin = displayMetrics.widthPixels / 3;
                    bottomBtn.setLayoutParams(layoutParams);
                    setBottomBtnClick();
                }
            });
        }
    }

    /**
     * `count` is the guide's position in the parsed list. Any call shows the first guide view, and
     * position 1 also shows the second. The work is posted because the parser runs on a worker
     * thread. The null checks mean each view is looked up and wired only once.
     */
    private void initPositionView(final int count) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (guiderPositionV == null) {
                    guiderPositionV = findViewById(R.id.guider_view);
                    guiderPositionV.setVisibility(View.VISIBLE);
                    guiderPositionV.setTipStr(" 导游位置 ");
                    guiderPositionV.setBackgroundResource(R.drawable.guider_bg);
                    guiderPositionV.locationBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            moveToLocation(guiderPositionV.result);
                        }
                    });
                }

                if (count == 1 && localGuiderPositionV == null) {
                    localGuiderPositionV = findViewById(R.id.localGuider_view);
                    localGuiderPositionV.setVisibility(View.VISIBLE);
                    localGuiderPositionV.setTipStr(" 导游位置 ");
                    localGuiderPositionV.setBackgroundResource(R.drawable.guider_bg);
                    localGuiderPositionV.locationBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            moveToLocation(localGuiderPositionV.result);
                        }
                    });
                }
            }
        });

    }


    /**
     * Each tap builds a new sheet with the same middle-third margins as the page button. Its top
     * button dismisses the sheet.
     */
    public void setBottomBtnClick() {
        bottomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                bottomView = new BottomView(MapViewActivity.this,
                        R.style.BottomViewTheme_Defalut, R.layout.bottom_view);
                bottomView.setAnimation(R.style.BottomToTopAnim);

                ImageButton topBtn = bottomView.getView().findViewById(R.id.function_topBtn);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topBtn.getLayoutParams();
                layoutParams.leftMargin = displayMetrics.widthPixels / 3;
                layoutParams.rightMargin = displayMetrics.widthPixels / 3;
                topBtn.setLayoutParams(layoutParams);
                topBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomView.dismissBottomView();
                    }
                });

                lv_menu_list = bottomView.getView().findViewById(R.id.position_list_View);
                // 处理列表点击的事件
                lv_menu_list.mCallBack = new PositionListView.MyCallBack() {
                    @Override
                    public void locationCallBack(userInfo info) {
                        // 用新的坐标更新中心点的位置
                        LatLng ptCenter = new LatLng(info.latitude, info.longitude);
                        MapStatus.Builder builder = new MapStatus.Builder();
                        builder.target(ptCenter);
                        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    }
                };

                // The sheet is shown only when the list has entries. With more than 6 entries its
                // height is capped at 2/5 of the screen plus 30 px, for example 1920 × 2 / 5 + 30
                // = 798 px.
                if (showArrayList.size() > 0) {
                    if (showArrayList.size() > 6) {
                        bottomView.setMaxHeight(displayMetrics.heightPixels * 2 / 5 + 30);
                    }
                    lv_menu_list.setArrayList(showArrayList);
                    Log.i("--------", "----->>>" + lv_menu_list.arrayList.size());
                    bottomView.showBottomView(true);
                }
            }
        });
    }

    /**
     * Each tick spawns a new thread for the network call and the parse. The tick is skipped while
     * a geocode chain runs, so a poll cannot reset `index` or the lists in the middle of a chain.
     */
    public void initTimer() {
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isGeoFinished) {
                            Looper.prepare();
                            if (sp.getInt("type", 0) == 1) {
                                // Guide mode asks for the group's guides, as base +
                                // /v1/position/{uuid}/tourGroupuser/{groupId}. An empty reply ends
                                // the tick before parsing.
                                String requestURL = MapViewActivity.USER_API_URL + "/v1/position/" + sp.getString("uuid", "") + "/tourGroupuser/" + groupId;
                                String ret = NetUtils.get(requestURL);
                                if (ret == null || ret.equals("")) {
                                    return;
                                }
                                try {
                                    analyzingGuiders(ret);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Tourist mode asks the tourGroupguider endpoint.
                                // analyzingTourists itself ignores a null or empty reply.
                                String requestURL = MapViewActivity.USER_API_URL + "/v1/position/" + sp.getString("uuid", "") + "/tourGroupguider/" + groupId;
                                String ret = NetUtils.get(requestURL);
                                try {
                                    analyzingTourists(ret);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            Looper.myLooper().quitSafely();
                            Looper.loop();
                        }
                    }
                }).start();
            }
        };
        // The first run is delayed by one interval, so the device's own location is the only
        // content for the first 10 s.
        mTimer.schedule(mTimerTask, mTime, mTime);
    }

    /**
     * 初始化mapView
     */
    public void initMapView() {
        // 地图初始化
        mMapView = findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();

        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);//普通地图
        mBaiduMap.setMyLocationEnabled(true);
        // 初始化定位SDK
        mLocClient = new LocationClient(this);
        // 注册百度定位SDK回调
        mLocClient.registerLocationListener(myListener);
        MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;

        BitmapDescriptor mCurrentMarker;
        // 设置地图定位图标时使用
        if (sp.getInt("type", 0) == 1) {
            mCurrentMarker = BitmapDescriptorFactory
                    .fromResource(R.drawable.iconmarker);
        } else {
            mCurrentMarker = BitmapDescriptorFactory
                    .fromResource(R.drawable.user_map_image);
        }
        MyLocationConfiguration config = new MyLocationConfiguration(
                mCurrentMode, true, mCurrentMarker, 0, 0);
        // 配置定位图层显示方式
        mBaiduMap
                .setMyLocationConfigeration(config);
        // 定位初始化
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // bd09ll is the coordinate system the map draws in, so fixes, uploads and markers share
        // one system.
        option.setCoorType("bd09ll");// 设置坐标类型
        // A fix every 5000 ms. Each fix triggers an upload and may trigger a geocode of the
        // device's position.
        int span = 5000;//设置发起定位请求的间隔时间
        option.setScanSpan(span);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIgnoreKillProcess(true);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    private void setListener() {
        // 处理mapView的点击事件
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });

        // 处理marker的点击事件
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Hiding the previous window first keeps at most one info window on screen.
                mBaiduMap.hideInfoWindow();
                boolean handled = false;
                if (marker != null) {
                    String info = marker.getTitle();
                    Log.i("----onMarkerClick---->", info);
                    TextView location = new TextView(getApplicationContext());
                    location.setBackgroundResource(R.drawable.image_bg);
                    location.setPadding(10, 10, 10, 0);
                    location.setText(info);

                    LatLng ll = marker.getPosition();
                    // The anchor is lifted 30 px in screen space and converted back to
                    // coordinates, so the window sits above the marker icon. The -47 y offset
                    // lifts it further.
                    Point p = mBaiduMap.getProjection().toScreenLocation(ll);
                    p.y -= 30;
                    LatLng llInfo = mBaiduMap.getProjection()
                            .fromScreenLocation(p);

                    // 绘制InfoWindow
                    InfoWindow mInfoWindow = new InfoWindow(location, llInfo, -47);
                    mBaiduMap.showInfoWindow(mInfoWindow);

                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Zooms to level 18 on the result's location.
     */
    public void moveToLocation(ReverseGeoCodeResult result) {
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(result.getLocation()).zoom(18.0f);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    /**
     * This is synchronized on the activity, like both parsers, so a callback cannot run while a
     * poll is rebuilding the lists. A failed or null lookup ends the chain without advancing
     * `index` or flushing the lists. The next poll restarts from 0.
     */
    @Override
    public synchronized void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            isGeoFinished = true;
            return;
        } else {
            if (sp.getInt("type", 0) == 1) {
                // Before the first list arrives, the result is the device's own address.
                if (isShowSelf) {
                    myPositionV.setResult(result);
                } else {
                    // The first guide's result clears all overlays, fills the guide view and adds
                    // its marker. It then starts the second guide's lookup if one exists. Any
                    // later result fills the second view and ends the chain. With three guides,
                    // only entries 0 and 1 are geocoded.
                    if (index == 0) {
                        mBaiduMap.clear();
                        Log.i(TAG, "Get 获取导游位置 result--->" + result.getAddress());
                        guiderPositionV.setResult(result);
                        addMarker(result.getLocation().latitude, result.getLocation().longitude, result.getAddress());
                        if (index < tempGuidersList.size() - 1) {
                            index += 1;
                            userInfo tempInfo = tempGuidersList.get(index);
                            startGeoCodeWithLatitude(tempInfo.latitude, tempInfo.longitude, tempInfo.uid);
                        } else {
                            isGeoFinished = true;
                        }
                    } else {
                        localGuiderPositionV.setResult(result);
                        addMarker(result.getLocation().latitude, result.getLocation().longitude, result.getAddress());
                        isGeoFinished = true;
                    }
                }
            }
            // This is checked separately from the guide branch, but the two type checks cannot
            // both hold.
            if (sp.getInt("type", 0) == 0) {
                if (isShowSelf) {
                    myPositionV.setResult(result);
                } else {
                    userInfo info = tempArrayList.get(index);
                    // A null address becomes "", so marker titles and list rows always get a
                    // string.
                    info.address = result.getAddress() == null ? "" : result.getAddress();
                    arrayList.add(info);
                    Log.i(TAG, "------after------> " + "姓名：" + info.name + " 电话：  " + result.getLocation().longitude + "," + result.getLocation().latitude
                            + "------" + "地址：" + info.address);

                    // With 3 tourists, the callbacks for indexes 0 and 1 each start the next
                    // lookup. The callback for index 2 (equal to size - 1) publishes the list.
                    if (index < tempArrayList.size() - 1) {
                        isGeoFinished = false;
                        index += 1;
                        final userInfo tempInfo = tempArrayList.get(index);
                        startGeoCodeWithLatitude(tempInfo.latitude, tempInfo.longitude, tempInfo.uid);
                    } else {
                        isGeoFinished = true;
                        // On publishing, `index` is reset, the sheet list is swapped in whole, and
                        // the old markers are cleared. Markers are redrawn at server coordinates
                        // with the address as title. Clearing arrayList last leaves it empty for
                        // the next chain.
                        index = 0;
                        showArrayList.clear();
                        showArrayList.addAll(arrayList);
                        mBaiduMap.clear();
                        for (int i = 0; i <= arrayList.size() - 1; i++) {
                            userInfo mInfo = arrayList.get(i);
                            addMarker(mInfo.latitude, mInfo.longitude, mInfo.address);
                        }
                        arrayList.clear();
                    }
                }
            }
        }
    }

    /**
     * The marker title carries the address, and the marker click listener shows it in an info
     * window.
     */
    private void addMarker(double latitude, double longitude, String title) {
        LatLng point = new LatLng(latitude, longitude);
        //构建Marker图标
        BitmapDescriptor bitmap;
        if (sp.getInt("type", 0) == 0) {
            bitmap = BitmapDescriptorFactory
                    .fromResource(R.drawable.iconmarker);
        } else {
            bitmap = BitmapDescriptorFactory
                    .fromResource(R.drawable.user_map_image);
        }
        //构建MarkerOption，用于在地图上添加Marker
        OverlayOptions option = new MarkerOptions()
                .position(point)
                .icon(bitmap);
        //在地图上添加Marker，并显示
        Marker marker = (Marker) mBaiduMap.addOverlay(option);
        //添加marker的title处理
        marker.setTitle(title);
    }

    /**
     * 解析游客位置信息
     *
     * @param result
     * @throws JSONException
     */
    private synchronized void analyzingTourists(String result) throws JSONException {
        // Only a reply with code 0 is parsed.
        if (result != null && !result.equals("")) {
            JSONObject obj = new JSONObject(result);
            int code = obj.getInt("code");
            if (code == 0) {
                // Success
                JSONObject data = getSafeObject(obj, "data");
                JSONArray members = getSafeArray(data, "members");

                // This list is null in guide mode, so tourist parsing does nothing there.
                if (tempArrayList != null) {
                    tempArrayList.clear();
                    // Members without coords are skipped. A member without pos stops the loop and
                    // leaves the list holding only the members read so far.
                    if (members.length() != 0) {
                        for (int i = 0; i < members.length(); i++) {
                            JSONObject jObj = (JSONObject) members.get(i);
                            userInfo info = new userInfo();
                            info.name = getSafeString(jObj, "name");
                            info.phone = getSafeString(jObj, "phone");
                            info.uid = getSafeString(jObj, "uid");

                            JSONObject pos = getSafeObject(jObj, "pos");
                            if (pos == null)
                                return;
                            JSONObject coords = getSafeObject(pos, "coords");
                            if (coords != null) {
                                info.latitude = getSafeDouble(coords, "latitude");
                                info.longitude = getSafeDouble(coords, "longitude");
                                tempArrayList.add(info);
                            }

                            // The chain starts from index 0, the first member with coords, while
                            // this loop is still filling `tempArrayList`. Its callbacks wait for
                            // this parse, as both are synchronized.
                            if (coords != null && tempArrayList.size() == 1) {
                                index = 0;
                                isShowSelf = false;
                                // If a chain is already running, the list is still rebuilt, but no
                                // new chain starts.
                                if (isGeoFinished) {
                                    isGeoFinished = false;
                                    arrayList.clear();
                                    Log.i(TAG, "------------> " + "姓名：" + info.name + " 电话：" + info.latitude + SPACE + info.longitude + "地址：" + info.address);
                                    startGeoCodeWithLatitude(info.latitude, info.longitude, info.uid);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 解析导游位置信息
     *
     * @param result
     * @throws JSONException
     */
    private synchronized void analyzingGuiders(String result) throws JSONException {
        // A reply with an empty guide array returns before clearing, so the previous guides stay
        // in the list.
        if (result != null && !result.equals("")) {
            JSONObject obj = new JSONObject(result);
            int code = obj.getInt("code");
            if (code == 0) {
                // Success
                JSONObject data = getSafeObject(obj, "data");
                JSONArray members = getSafeArray(data, "guiders");
                if (members.length() == 0)
                    return;

                if (tempGuidersList != null) {
                    tempGuidersList.clear();
                    for (int i = 0; i < members.length(); i++) {
                        JSONObject jObj = (JSONObject) members.get(i);
                        userInfo info = new userInfo();
                        info.name = getSafeString(jObj, "guiderName");
                        info.uid = getSafeString(jObj, "guiderUid");
                        JSONObject pos = getSafeObject(jObj, "pos");
                        // A guide missing pos or coords stops parsing, and later guides are
                        // dropped.
                        if (pos == null)
                            return;
                        JSONObject coords = getSafeObject(pos, "coords");
                        if (coords == null)
                            return;
                        info.latitude = getSafeDouble(coords, "latitude");
                        info.longitude = getSafeDouble(coords, "longitude");
                        tempGuidersList.add(info);

                        // This runs once per guide added, so the first and second guides get their
                        // position views.
                        initPositionView(i);
                        // The chain starts from the first guide while the loop keeps filling the
                        // list. Its callback waits on this synchronized parse before reading the
                        // list.
                        if (i == 0) {
                            index = 0;
                            isShowSelf = false;
                            if (isGeoFinished) {
                                isGeoFinished = false;
                                startGeoCodeWithLatitude(info.latitude, info.longitude, info.uid);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One GeoCoder is created lazily and reused. The activity is its listener, and results arrive
     * in onGetReverseGeoCodeResult.
     */
    private void startGeoCodeWithLatitude(double latitude, double longitude, String uid) {
        LatLng ptCenter = new LatLng(latitude, longitude);
        // 初始化搜索模块，注册事件监听
        if (mSearch == null) {
            mSearch = GeoCoder.newInstance();
        }
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
        mSearch.setOnGetGeoCodeResultListener(this);
    }

    /**
     * A missing key yields 0.0. A present key that is not numeric still throws JSONException.
     */
    public Double getSafeDouble(JSONObject obj, String key) throws JSONException {
        if (obj.has(key))
            return obj.getDouble(key);
        else
            return 0.0;
    }

    /**
     * A missing key yields an empty string.
     */
    public String getSafeString(JSONObject obj, String key) throws JSONException {
        if (obj.has(key))
            return obj.getString(key);
        else
            return "";
    }

    /**
     * A missing key yields null, which callers check for pos and coords.
     */
    public JSONObject getSafeObject(JSONObject obj, String key) throws JSONException {
        if (obj.has(key))
            return obj.getJSONObject(key);
        else
            return null;
    }

    /**
     * A missing key yields null.
     */
    public JSONArray getSafeArray(JSONObject obj, String key) throws JSONException {
        if (obj.has(key))
            return obj.getJSONArray(key);
        else
            return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        //在activity执行onResume时必须调用mMapView. onResume ()
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        //在activity执行onPause时必须调用mMapView. onPause ()
        mMapView.onPause();
    }

    /**
     * Stops location updates, polling and the geocoder. Setting mMapView to null makes any late
     * fix return early in the location listener.
     */
    @Override
    protected void onDestroy() {
        // 退出时销毁定位
        mLocClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        if (mLocClient != null)
            mLocClient.unRegisterLocationListener(myListener);
        mMapView.onDestroy();
        mTimer.cancel();
        if (mSearch != null)
            mSearch.destroy();
        mMapView = null;
        super.onDestroy();
    }

    /**
     * Handles each fix: uploads it, updates the location layer and recenters the map. It geocodes
     * the device's own position while isShowSelf holds and no chain runs.
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null || mMapView == null)
                return;
            sendLocation(location);
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            LatLng ptCenter = new LatLng(location.getLatitude(),
                    location.getLongitude());
            MapStatus.Builder builder = new MapStatus.Builder();
            if (isFirstLocation) {
                builder.target(ptCenter).zoom(18.0f);
                isFirstLocation = false;
            } else {
                builder.target(ptCenter);
            }
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

            // 反地址查询当前位置, 直到第一个位置列表到来
            if (isGeoFinished && isShowSelf) {
                startGeoCodeWithLatitude(location.getLatitude(), location.getLongitude(), sp.getString("uid", ""));
            }
        }
    }

    /**
     * Sends {"pos":[{"coords":{...},"geofencesAlert":"true","timestamp":ms}]}. Latitude and
     * longitude are sent as strings, and the other coordinate fields are fixed 0 or "". The post
     * runs on a new thread and is skipped while a geocode chain runs.
     */
    public void sendLocation(BDLocation location) {
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", String.valueOf(location.getLatitude()));
            coords.put("longitude", String.valueOf(location.getLongitude()));
            coords.put("altitude", 0);
            coords.put("accuracy", 0);
            coords.put("altitudeAccuracy", 0);
            coords.put("heading", "");
            coords.put("speed", 0);

            JSONObject info = new JSONObject();
            info.put("coords", coords);
            info.put("geofencesAlert", "true");
            info.put("timestamp", System.currentTimeMillis());

            final JSONArray array = new JSONArray();
            array.put(info);

            final JSONObject pos = new JSONObject();
            pos.put("pos", array);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isGeoFinished) {
                        String requestURL = MapViewActivity.USER_API_URL + "/v1/position/" + sp.getString("uuid", "");
                        Looper.prepare();
                        String ret = NetUtils.post(requestURL, pos.toString());
                        System.out.println("\n-----上传坐标点 response-->" + ret);
                        // An empty reply ends the thread before parsing.
                        if (ret == null || ret.equals(""))
                            return;
                        try {
                            JSONObject obj = new JSONObject(ret);
                            int code = obj.getInt("code");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                }
            }).start();
        } catch (JSONException e) {
        }
    }

    /**
     * Titles the bar and colours it by type. The back button finishes the activity, and the right
     * button does nothing.
     */
    private void initNavigationView() {
        this.navigationView = super.findViewById(R.id.nav_main);
        navigationView.setTitle("位置共享");
        if (sp.getInt("type", 0) == 1) {
            navigationView.setBackgroundColor(Color.parseColor("#88c74f"));
        } else {
            navigationView.setBackgroundColor(Color.parseColor("#79a1f3"));
        }

        navigationView.setClickCallback(new NavigationView.ClickCallback() {
            @Override
            public void onRightClick() {
            }

            @Override
            public void onBackClick() {
                finish();
            }
        });
    }
}
