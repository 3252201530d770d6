/*
 * Base for the objects the web page calls. Each holds the MainActivity, may claim activity results
 * by overriding onActivityResult, and answers the page through InvokeJSResult, which wraps a
 * result as JSON and passes it to the activity.
 */
package com.JSInterfacePlugins;

import android.content.Intent;

import com.elmevo.elevator.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

//交给网页的原生接口的基类
public class JSInterfaceActivity {

    protected MainActivity activity;

    public JSInterfaceActivity(MainActivity activity) {
        this.activity = activity;
    }

    //返回非0表示结果已被本接口处理
    public int onActivityResult(int requestCode, int resultCode, Intent data) {
        return 0;
    }

    //按 {"status":1或0,"msg":"...","data":...} 回调网页
    protected void InvokeJSResult(String backName, int status, String msg, Object data) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("status", status);
            jo.put("msg", msg);
            jo.put("data", data);
        } catch (JSONException e) {
            // Keys already added are still sent.
            e.printStackTrace();
        }
        activity.InvokeJSASyn(backName, jo.toString());
    }
}
