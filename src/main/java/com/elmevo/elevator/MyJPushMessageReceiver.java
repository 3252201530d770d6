/*
 * Receives the push SDK's alias-setting result and forwards it to the main page as a JSON string
 * with status, msg and data. Error code 0 gives status 1 with empty data, otherwise status 0. The
 * page is reached through NativeJS's static activity reference, using the callback name held in
 * NativeJS.setAliasBackName.
 */
package com.elmevo.elevator;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.JSInterfacePlugins.NativeJS;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJPushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {

        JSONObject jo=new JSONObject();
        if(jPushMessage==null || jPushMessage.getErrorCode()!=0){
            try
            {
                jo.put("status",0);
                jo.put("msg","Alias注册失败");
                // String.valueOf turns a null message into the text "null", so data is still a
                // string.
                jo.put("data",String.valueOf(jPushMessage));
            }catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            try
            {
                jo.put("status",1);
                jo.put("msg","Alias注册成功");
                jo.put("data","");
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        NativeJS._mainActivity.InvokeJSASyn(NativeJS.setAliasBackName,jo.toString());

    }
}
