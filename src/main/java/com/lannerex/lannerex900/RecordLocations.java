/*
 * Tracks the device position with the Baidu location client and uploads each fix to the tour
 * server, keeping fixes that fail to upload in locations.txt. One shared instance is made through
 * getInstance. initReceiver must run before anything that reads sharedPreferences, because it
 * loads them and then resends any positions left in the file. Broadcasts with the action "dynamic"
 * decide when to look up the user's tour groups, and checkGroupTime starts or stops positioning
 * depending on whether the current time falls inside a group's time window. The isLocation flag is
 * shared between those background threads and the listener, which stops the client whenever the
 * flag is false.
 */
package com.lannerex.lannerex900;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lannerex.lannerex900.mapView.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordLocations {
    /**
     * The one shared instance. getInstance sets it once and nothing resets it, so the context
     * passed to any later call is ignored.
     */
    private static RecordLocations instance = null;
    private static Context mContext = null;

    LocationClient mLocClient;
    public MyLocationListenner myListener = new MyLocationListenner();
    /**
     * Decides whether fixes are uploaded. startLocation, stopLocation and the checkGroupTime
     * thread write it, and the listener reads it and stops the client when it is false.
     */
    boolean isLocation = false;
    
    MyReceiver receiver;
    /**
     * Positions waiting to be uploaded, each stored as a {"pos":[...]} JSON string. initLocation
     * creates the list empty, saveLocations writes the whole list to locations.txt, and FileDelete
     * clears it.
     */
    ArrayList<String> savedLocations;
    SharedPreferences sharedPreferences;
    DisplayMetrics displayMetrics;
    public static final String USER_API_URL = "https://api.tourapp.example";
    
    /**
     * 单例模式 双重锁定
     * @param context  上下文
     * @return  RecordLocations
     */
    public static RecordLocations getInstance(Context context) {
      // The second null check inside the lock stops two threads that both passed the first check
      // from each building an instance.
      if(instance == null){
          synchronized (RecordLocations.class) {
              if(instance == null)
                  instance = new RecordLocations(context);
          }
      }
      return instance;
    }

    /**
     * 构造方法
     * @param context  上下文
     */
    private RecordLocations(Context context) {
        mContext = context;
    }

    /**
     * 开始广播接受者
     */
    public void initReceiver(){
        receiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with this action reach MyReceiver, and the string must match the action
        // tested in onReceive.
        intentFilter.addAction("dynamic");
        mContext.registerReceiver(receiver, intentFilter);
        // Loaded here, so the uuid and type lookups in the upload and group threads depend on
        // initReceiver having run first.
        sharedPreferences = mContext.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        displayMetrics = mContext.getResources().getDisplayMetrics();

        String fileName = "locations.txt";
        File file = new File(mContext.getFilesDir(), fileName);
        // The file exists only when earlier fixes were saved, and its entries are resent on a
        // background thread.
        if (file.exists()) {
            sendSavedData();
        }
    }

    /**
     * 释放广播接受者
     */
    public void destoryReceiver(){
        // The guard keeps a call made before initReceiver from passing null to unregisterReceiver.
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
    }

    /**
     * 初始化定位事件
     */
    public void initLocation(Integer intervalTime){

        // Every call replaces the pending list with a new empty one.
        savedLocations = new ArrayList<String>();

        // The client and listener are created only once. Later calls just replace the options, so
        // the listener is never registered twice.
        if (mLocClient == null) {
            mLocClient = new LocationClient(mContext);  //声明LocationClient类
            mLocClient.registerLocationListener(myListener);    //注册监听函数
        }

        Log.i("-------------->>>>","--------initLocation------");
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        // The interval is in milliseconds. startLocation passes 5000 when it has to build the
        // client itself.
        option.setScanSpan(intervalTime);//设置发起定位请求的间隔
        option.setIsNeedAddress(true);//需要地址信息
        option.setOpenGps(true);//使用gps
        option.setLocationNotify(true);//gps有效时输出GPS结果
        option.setIsNeedLocationDescribe(true);//需要位置语义化结果
        option.setIsNeedLocationPoiList(true);//需要POI结果
        option.setIgnoreKillProcess(true);//stop的时候不杀死定位进程
        option.SetIgnoreCacheException(false);//不忽略缓存异常
        option.setEnableSimulateGps(false);//不使用GPS仿真结果
        mLocClient.setLocOption(option);

        // mLocClient is already set at this point, so startLocation does not call back into
        // initLocation.
        startLocation();
    }

    /**
     * 开始定位
     */
    public void startLocation(){
        // The flag is set before start so that the first fix is uploaded rather than making the
        // listener stop the client.
        isLocation = true;

        // Builds the client lazily with a 5-second interval. initLocation itself also starts the
        // client.
        if(mLocClient == null){
            initLocation(5000);
        }

        mLocClient.start();
    }

    /**
     * 停止定位
     */
    public void stopLocation(){
        // Clearing the flag makes the listener drop, and stop again on, any fix that is still
        // delivered.
        isLocation = false;
        if (mLocClient != null) {
            mLocClient.stop();
        }
    }

    /**
     * 根据当前时间 判断是否开始、结束定位
     */
    public void checkGroupTime(){
        // The group lookup does network work, so it runs on a new thread instead of in the caller,
        // which is the receiver's onReceive.
        new Thread(new Runnable() {
            public void run() {
                // A stored type of 0 selects the guider path and any other value selects the user
                // path. The request asks for the first ten groups that are not complete.
                int userType = sharedPreferences.getInt("type",0);
                String userTypeString = "guider";
                if (userType == 0) {
                    userTypeString = "guider";
                } else {
                    userTypeString = "user";
                }

                String urlStr = USER_API_URL + "/v1/" + userTypeString+"/"+sharedPreferences.getString("uuid","")+"/tourGroup";
                String getUrl = urlStr+"?complete=0&page=1&pageSize=10";
                Looper.prepare();
                String response = NetUtils.get(getUrl);
                // A null or empty response changes nothing, and positioning stays as it was.
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject resObj = new JSONObject(response);
                        int status = resObj.getInt("code");
                        // A nonzero code is treated as an error and stops positioning.
                        if(status != 0){
                            stopLocation();
                            return;
                        }else{
                            JSONArray groups = resObj.getJSONArray("data");
                            if (groups.length() == 0) {
                                isLocation = false;
                                stopLocation();
                                Log.i("-------------->>>>","-------无旅行团,停止定位------");
                                return;
                            }else{
                                // Groups are checked in order. The first one whose window strictly
                                // contains the current time (beginTime < now < endTime, in epoch
                                // milliseconds) starts positioning and ends the loop, and each
                                // earlier group outside its window calls stopLocation. Example:
                                // with windows [100,200] and [300,400] at time 350, the first
                                // group stops positioning and the second starts it.
                                for (int i = 0; i < groups.length(); i++) {
                                    JSONObject object = (JSONObject) groups.get(i);
                                    long beginTime= object.getLong("beginTime");
                                    long endTime= object.getLong("endTime");
                                    long currentTime = System.currentTimeMillis();
                                    if(currentTime>beginTime && currentTime<endTime){
                                        isLocation = true;
                                        startLocation();
                                        Log.i("-------------->>>>","-------开始定位------"+"name: "+ object.getString("title"));
                                        break;
                                    }else{
                                        isLocation = false;
                                        stopLocation();
                                        Log.i("-------------->>>>","-------停止定位------"+"name: "+ object.getString("title"));
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }
        }).start();
    }

    /**
     * 上传定位坐标点
     */
    public void sendLocation(final BDLocation location){

        // Builds {"pos":[{"coords":{...},"geofencesAlert":"true","timestamp":ms}]}. Only latitude
        // and longitude come from the fix, and both are sent as strings. The other coords fields
        // are fixed zeros or an empty string.
        try {
            JSONObject coordsJson = new JSONObject();
            coordsJson.put("latitude", String.valueOf(location.getLatitude()));
            coordsJson.put("longitude", String.valueOf(location.getLongitude()));
            coordsJson.put("altitude", 0);
            coordsJson.put("accuracy", 0);
            coordsJson.put("altitudeAccuracy", 0);
            coordsJson.put("heading", "");
            coordsJson.put("speed", 0);

            final JSONObject positionJson = new JSONObject();
            positionJson.put("coords", coordsJson);
            positionJson.put("geofencesAlert", "true");

            positionJson.put("timestamp", System.currentTimeMillis());

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(positionJson);

            final JSONObject param = new JSONObject();
            param.put("pos", jsonArray);

            // Each fix is uploaded on its own new thread.
            new Thread( new Runnable() {
                public void run() {
                    String urlStr = USER_API_URL + "/v1/position/" + sharedPreferences.getString("uuid","");
                    Looper.prepare();
                    String response = NetUtils.post(urlStr, param.toString());
                    Log.i("------->", "-----------上传定位坐标点 response---->"+response);
                    if (response != null && !response.equals("")) {
                        try {
                            JSONObject resObj = new JSONObject(response);
                            // When the code is nonzero, or the response is null or empty, the fix
                            // goes to saveLocations. That method rebuilds the payload, so the
                            // stored entry carries the time it was saved rather than the time of
                            // the first attempt.
                            if (resObj.getInt("code") != 0) {
                                saveLocations(location);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }else{
                        //上传失败，保存到本地
                        saveLocations(location);
                    }
                }
            }).start();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传保存在本地文件中的定位数据
     */
    private void sendSavedData(){
        // Reads the whole file as one JSON array. saveLocations writes ArrayList.toString() of
        // JSON object strings, which gives [{...}, {...}], so each element parses as one
        // {"pos":[...]} object and is posted on its own.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String totalJson = FileRead("locations.txt");
                    JSONArray savedPositions = new JSONArray(totalJson);

                    Log.i("------->", "-----上传保存数据  savedPositions.length()-->"+savedPositions.length());
                    String urlStr = USER_API_URL + "/v1/position/uuid/"+ sharedPreferences.getString("uuid","");

                    Looper.prepare();
                    for (int i = 0; i < savedPositions.length(); i++) {
                        // Pauses five seconds before items 1000, 2000 and so on, which means after
                        // every 1000 posts.
                        if (i>0 && i%1000==0){
                            Thread.sleep(5*1000);
                            Log.i("------->", "\n\n\n\n\n-----程序休眠了  程序休眠了-->"+"\n\n\n\n\n");
                        }
                        String json=savedPositions.get(i).toString();
                        String response = NetUtils.post(urlStr, json);
                        Log.i("------->", "-----上传保存数据 response-->"+response);
                        if (response != null && !response.equals("")) {
                            JSONObject resObj = new JSONObject(response);
                            int status = resObj.getInt("code");
                            // Stops at the first failed post and leaves the file as it is, so
                            // every entry is sent again on the next initReceiver.
                            if (status != 0) {
                                return;
                            }
                            // The file is rewritten only after the last entry succeeds, while
                            // holding the same lock as saveLocations. FileDelete clears
                            // savedLocations first, so the file ends up holding the empty list
                            // "[]".
                            if(i == savedPositions.length()-1){
                                synchronized (RecordLocations.this) {
                                    FileDelete("locations.txt");
                                    FileSave("locations.txt", savedLocations.toString());
                                }
                            }
                        } else {
                            return;
                        }}
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                } catch (JSONException e1) {

                } catch (IOException e) {

                }  catch (InterruptedException e) {

                }
            }
        }).start();
    }

    /**
     * Synchronized on the instance, the same lock the rewrite in sendSavedData uses. It builds the
     * same payload as sendLocation, appends it, and then overwrites the file with the full list,
     * so the file matches savedLocations after every call.
     */
    public synchronized void saveLocations(BDLocation location) {
        try {
            JSONObject coordsJson = new JSONObject();
            coordsJson.put("latitude", String.valueOf(location.getLatitude()));
            coordsJson.put("longitude", String.valueOf(location.getLongitude()));
            coordsJson.put("altitude", 0);
            coordsJson.put("accuracy", 0);
            coordsJson.put("altitudeAccuracy", 0);
            coordsJson.put("heading", "");
            coordsJson.put("speed", 0);

            final JSONObject positionJson = new JSONObject();
            positionJson.put("coords", coordsJson);
            positionJson.put("geofencesAlert", "true");

            positionJson.put("timestamp", System.currentTimeMillis());

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(positionJson);

            JSONObject param = new JSONObject();
            param.put("pos", jsonArray);

            savedLocations.add(param.toString());

            try {
                FileSave("locations.txt", savedLocations.toString());
            } catch (Exception e){
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Replaces the named file in the app's private files directory instead of appending to it,
     * writing the content in the platform default charset.
     */
    public void FileSave(String name, String content) throws IOException{
        FileOutputStream fos = mContext.openFileOutput(name,Context.MODE_PRIVATE);
        fos.write(content.getBytes());
        fos.flush();
        fos.close();
    }

    /**
     * Sizes the buffer from available(), copies the reads into a byte stream until end of file,
     * and decodes the bytes with the default charset.
     */
    public String FileRead(String name) throws IOException{
        FileInputStream fin = mContext.openFileInput(name);
        byte[] buffer = new byte[fin.available()];
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        while (fin.read(buffer) != -1) {
            bout.write(buffer);
        }
        String content = new String(bout.toByteArray());
        bout.close();
        fin.close();
        return content;
    }

    /**
     * Also empties the in-memory pending list. Returns false when the file could not be deleted.
     */
    public boolean FileDelete(String name)throws IOException{
        savedLocations.clear();
        File file = new File(mContext.getFilesDir(), name);
        return file.delete();
    }

    /**
     * 实现BDLocationListener接口,BDLocationListener为结果监听接口，异步获取定位结果
     */
    public class MyLocationListenner implements BDLocationListener {
        /**
         * Null fixes are ignored. When isLocation is false the client is stopped here, so a fix
         * that arrives after stopLocation shuts the client down again instead of being sent.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null)
                return ;

            if(!isLocation){
                mLocClient.stop();
            }else{
                sendLocation(location);
            }
        }
    }

    /**
     * 实现一个 广播接受者
     */
    public class MyReceiver extends BroadcastReceiver {
        /**
         * Uses the first non-null extra among loginIn, group and loginOut, so an intent carrying
         * several of them acts only on the first. loginInSuccess and getCurrentGroup check the
         * group schedule again, loginOutSuccess stops positioning, and any other value aborts the
         * broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("dynamic")) {
                String type = intent.getStringExtra("loginIn");
                if(type == null)
                    type = intent.getStringExtra("group");
                if(type == null)
                    type = intent.getStringExtra("loginOut");
                if(type == null)
                    type = "";

                if(type.equals("loginInSuccess")) {
                    checkGroupTime();
                }else if(type.equals("loginOutSuccess")){
                    stopLocation();
                }else if(type.equals("getCurrentGroup")){
                    checkGroupTime();
                    Log.i("-------------->>>>","-------getCurrentGroup------");
                }else{
                    abortBroadcast();
                }
            }
        }
    }

}
