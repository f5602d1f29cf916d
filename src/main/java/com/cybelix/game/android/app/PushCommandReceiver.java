package com.cybelix.game.android.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.cybelix.game.android.utils.LinkUtils;
import com.cybelix.game.android.utils.NetworkUtil;

import java.util.HashMap;
import java.util.List;

public class PushCommandReceiver extends BroadcastReceiver
{
    private final static String TAG ="pushReceiver";

    /**
     * Query parameter that names the package to launch for a callapp command.
     */
    private final static String PackageName_Key = "pn";

    private final static String Track_push_category = "push_command";

    /**
     * Tag added by onReceive; handlePushCommand does nothing unless an intent carries this extra
     * with the same action string.
     */
    public final static String EXTEA_COMMAND_ACTION = "command_action";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i(TAG, "push receiver start!");
            Intent mainIntent = new Intent();
            String className = CommonSettings.getSharedInstance().getPushStartActivityName();
            mainIntent.setClassName(context, className);
            mainIntent.putExtras(intent.getExtras());
            mainIntent.putExtra(EXTEA_COMMAND_ACTION, "com.mimeren.eshore.action.apppage.url");

            // NEW_TASK is needed because the activity is started from a receiver's Context, not
            // from an activity.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainIntent);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Takes the text after the last '?', splits it on '&' and then on '=', without URL-decoding.
     * For example "callapp?pn=com.a.b&x=1" gives {pn=com.a.b, x=1}. A pair without '=' throws,
     * which is caught, so the pairs before it are kept and those after it are lost.
     */
    private static HashMap<String, String> parseUrlKeyValues(String url){
        HashMap<String, String> values = new HashMap<String, String>();
        try {
            String param = url;
            if(url.contains("?")) {
                param = url.substring(url.lastIndexOf("?") + 1);
            }
            String [] urlParams = param.split("&");
            for(String s : urlParams){
                String [] keyValues = s.split("=");
                values.put(keyValues[0], keyValues[1]);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return values;
    }

    public static boolean isTopActivity(Context context) {
        String packageName = context.getPackageName();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > taskInfo =
                activityManager.getRunningTasks(1);
        // Reads only the single top task and returns true when its top activity belongs to this
        // app's package.
        return (taskInfo.size() > 0 && packageName
                .equals(taskInfo.get(0).topActivity.getPackageName()));
    }

    /**
     * When the action matches, the "apppage_params" extra must be present, because startsWith is
     * called on it.
     */
    public static void handlePushCommand(Context context,Intent intent) {
        if(intent.hasExtra(EXTEA_COMMAND_ACTION) &&
                intent.getStringExtra(EXTEA_COMMAND_ACTION).equals("com.mimeren.eshore.action.apppage.url")){
            String strParams = intent.getStringExtra("apppage_params");
            com.cybelix.game.android.utils.Log.i(TAG, "push command msg:" + strParams);
            String GameSchema = "game://";
            if(strParams.startsWith(GameSchema)){
                strParams = strParams.substring(GameSchema.length());
                try {
                    if (strParams.startsWith("callapp?")) {
                        HashMap<String, String> values = parseUrlKeyValues(strParams);
                        String packageName = values.get(PackageName_Key);
                        PackageManager packageManager = context.getPackageManager();
                        Intent startintent = packageManager.getLaunchIntentForPackage(packageName);
                        // getLaunchIntentForPackage gives null when the package has no launch
                        // activity or is not installed, and then nothing is started.
                        if(startintent != null) {
                            context.startActivity(startintent);
                        }

                    } else if(strParams.startsWith("action?")){
                        ClientBaseNativeLib.onPushSafe(strParams.substring("action?".length()));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if(NetworkUtil.isNetworkAvailable(context)) {
                LinkUtils.openUrl(context,strParams);
            }
            else
            {
                Toast.makeText(context, "当前无网络连接，无法打开链接内容！", Toast.LENGTH_LONG).show();
            }
        }
    }
}
