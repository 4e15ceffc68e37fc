/*
 * Cordova plugin that handles the shareLocation action by opening MapViewActivity for the group id
 * passed as the first argument. The window flag changes and the activity launch are posted to
 * MainHandler rather than done inside execute. execute returns true once that post is queued and
 * false for any other action.
 */
package com.lannerex.lannerex900.mapView;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UITransferPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        final Activity activity=this.cordova.getActivity();
        boolean handled=false;
        if (action.equals("shareLocation")) {
            try {
                final String groupId = args.get(0).toString();
                if (groupId != null) {
                    Log.i("----地图界面跳转参数groupId-->>","当前旅行团Id"+groupId);
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            // The translucent status and navigation bar flags exist only from
                            // KitKat on, so older devices skip them.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                            }
                            Intent intent = new Intent();
                            // The group id is passed as a string under the "groupId" extra.
                            intent.putExtra("groupId", groupId);
                            intent.setClass(activity, MapViewActivity.class);
                            activity.startActivity(intent);
                        }
                    });
                    handled=true;
                } else {
                    callbackContext.error("模式参数为空");
                    handled=false;
                }
            } catch (NumberFormatException e) {
                // On this exception the error is reported to the caller, and the result of the
                // base class's execute is returned.
                callbackContext.error(e.toString());
                handled=super.execute(action, args, callbackContext);
            }
        }
        return handled;
    }
}
