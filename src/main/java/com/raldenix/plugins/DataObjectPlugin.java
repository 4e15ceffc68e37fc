/*
 * Turns web-side session events into native Android state. The single execute entry point
 * dispatches on the action string. Login writes the user fields and type to the private
 * "SharedPreferences" store, logout clears that store, and getCurrentGroup writes nothing. Each of
 * these sends a "dynamic" broadcast whose extras tell receivers what happened.
 */
package com.raldenix.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataObjectPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = true;

        Activity activity = this.cordova.getActivity();
        // The store and editor are obtained for every action, including ones that never write.
        SharedPreferences preferences = activity.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Intent broadcastIntent = new Intent("dynamic");

        if (action.equals("loginInSuccess")) {
            // args[0] must be an array shaped [userObject, type]; a missing key or wrong element
            // type throws before anything is committed.
            JSONArray jsonArray = (JSONArray) args.get(0);
            int userType = jsonArray.getInt(1);
            JSONObject jsonObject = (JSONObject) jsonArray.get(0);
            String uid = jsonObject.getString("uid");
            String uuid = jsonObject.getString("uuid");
            String realName = jsonObject.getString("realName");
            String imToken = jsonObject.getString("imToken");
            editor.putString("uid", uid);
            editor.putString("uuid", uuid);
            editor.putString("realName", realName);
            editor.putString("imToken", imToken);
            editor.putInt("type", userType);
            // commit writes synchronously, so receivers of the broadcast below already see the new
            // values.
            editor.commit();

            broadcastIntent.putExtra("loginIn", "loginInSuccess");
            broadcastIntent.putExtra("group", "checkGroupTime");
            activity.sendBroadcast(broadcastIntent);
        } else if (action.equals("loginOutSuccess")) {
            // clear removes every key in this store, not only the login fields.
            editor.clear().commit();
            broadcastIntent.putExtra("loginOut", "loginOutSuccess");
            activity.sendBroadcast(broadcastIntent);
        }else if (action.equals("getCurrentGroup")) {
            broadcastIntent.putExtra("group", "getCurrentGroup");
            activity.sendBroadcast(broadcastIntent);
        } else {
            // Returning false makes Cordova report the action as unrecognized.
            ret = false;
        }
        return ret;
    }



}
