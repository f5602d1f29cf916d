/*
 * Loads the payment.json asset once into a static JSONObject and answers configuration lookups
 * against it. A provider number is first turned into a name through the top-level "enumID" object,
 * whose keys are decimal numbers held as strings. That name then selects a per-provider object
 * holding class names, request codes and flags. Lookup and parse errors are printed and turned
 * into fallback values such as an empty string, null, -1, an empty array or an empty list, instead
 * of being thrown. The first call to getSharedInstance triggers the asset read and the parse.
 */
package com.cybelix.game.android.app;

import android.content.res.AssetManager;
import android.util.Log;

import com.cybelix.game.android.AppContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSetting {

    private static final String TAG = PaymentSetting.class.getSimpleName();
    private static PaymentSetting sInstance = null;
    /**
     * Static, so the constructor fills it and every lookup reads it; building another instance
     * would parse the file again and replace it.
     */
    private static JSONObject mJsonObject = null;

    /**
     * Creates the single instance lazily on the first call; the object made here is a plain
     * PaymentSetting, and T only spares the caller a cast.
     */
    public static <T extends PaymentSetting> T getSharedInstance() {
        if (sInstance == null) {
            sInstance = new PaymentSetting();
        }

        return (T) sInstance;
    }

    protected PaymentSetting() {
        String jsonString = readFile("payment.json");
        try {
            // readLine keeps a leading UTF-8 byte order mark as the character U+FEFF, and
            // JSONObject will not accept it as the start of an object, so it is dropped first.
            if(jsonString.startsWith("\uFEFF")){
                jsonString = jsonString.substring(1);
            }
            // readFile returns an empty string when the asset cannot be read, which fails to parse
            // here and leaves mJsonObject unchanged.
            mJsonObject =  new JSONObject(jsonString);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Resolves the provider name, then reads the key from that provider's object; an unknown
     * provider yields the name "", whose lookup fails, so the result falls back to "".
     */
    private String getStringByProvider(int provider, String key) {
        String classstring = "";
        String providerName = getNameByProvider(provider);
        try {
            JSONObject paymentObject = mJsonObject.getJSONObject(providerName);
            classstring = paymentObject.getString(key);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return classstring;
    }

    private int getIntByProvider(int provider, String key){
        String providerName = getNameByProvider(provider);
        return getIntByJson(providerName,key);
    }

    /**
     * Public so callers can read an integer from any top-level object by name; returns -1 when the
     * object or key is missing or the value is not an integer.
     */
    public int getIntByJson(String jsonName,String key){
        int ret = -1;
        try {
            JSONObject jsonObject = mJsonObject.getJSONObject(jsonName);
            ret = jsonObject.getInt(key);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getLoginClassName(int provider) {
        return getStringByProvider(provider, "loginClassName");
    }

    public String getShareClassName(int provider) {
        return getStringByProvider(provider, "shareClassName");
    }

    public String getStartWPAClassName(int provider) {
        return getStringByProvider(provider, "startWPAClassName");
    }

    public String getStartWPAGroupClassName(int provider) {
        return getStringByProvider(provider, "startWPAGroupClassName");
    }

    public String getWPAUserOnlineState(int provider) {
        return getStringByProvider(provider, "getWPAUserOnlineStateClassName");
    }

    public String getPaymentClassName(int provider) {
        return getStringByProvider(provider, "paymentClassName");
    }

    public String getOnResumeClassName(int provider) {
        return getStringByProvider(provider, "onResumeClassName");
    }

    public String getOnPauseClassName(int provider) {
        return getStringByProvider(provider, "onPauseClassName");
    }

    public String getOnDestroyClassName(int provider) {
        return getStringByProvider(provider, "onDestroyClassName");
    }

    public String getExtendStrClassName(int provider) {
        return getStringByProvider(provider, "extendStrClassName");
    }

    public String getOnActivityResultClassName(int provider) {
        return getStringByProvider(provider, "onActivityResultClassName");
    }

    public String getAdsClassName(int provider) {
        return getStringByProvider(provider, "adsClassName");
    }

    /**
     * When "requestCode" is an array, as getRequestCodeList allows, getInt fails and this returns
     * -1.
     */
    public int getRequestCode(int provider) {
        return getIntByProvider(provider, "requestCode");
    }

    /**
     * An array gives its length and a plain value gives 1; for example [1001,1002] gives 2 and
     * 1001 gives 1. A missing key also gives 1, while a missing provider object gives -1.
     */
    public int getRequestCodeAmount(int provider){
        int amount = -1;
        String providerName = getNameByProvider(provider);
        try{
            JSONArray array = mJsonObject.getJSONObject(providerName).optJSONArray("requestCode");
            if(array == null){
                amount = 1;
            }
            else{
                amount =  array.length();
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return amount;
    }

    /**
     * Follows the same two cases as getRequestCodeAmount: a single integer becomes a one-element
     * list and an array is copied in order. On any failure the list comes back empty.
     */
    public List getRequestCodeList(int provider){
        String providerName = getNameByProvider(provider);
        List list = new ArrayList<Integer>();
        try{
            JSONArray array = mJsonObject.getJSONObject(providerName).optJSONArray("requestCode");
            if(array == null){
                list.add(mJsonObject.getJSONObject(providerName).getInt("requestCode"));
            }
            else{
                convertJSONArrayIntToList(array, list);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return list;
    }

    private List convertJSONArrayIntToList(JSONArray array, List list) {
        for (int i = 0; i < array.length(); i++) {
            // optInt yields 0 for an entry that is not a number, so the list always has as many
            // elements as the array.
            list.add(array.optInt(i));
        }
        return list;
    }

    /**
     * Treats the top-level object named providerType as a map of labels to provider ids and
     * returns the ids in key iteration order, or an empty array if the object is missing.
     */
    public int[] getProvidersByType(String providerType){
        JSONObject providerObject = null;
        try {
            providerObject = mJsonObject.getJSONObject(providerType);
        } catch (JSONException e) {
            e.printStackTrace();
            return new int[0];
        }

        Iterator<?> it=providerObject.keys();
        int[] provider = new int[providerObject.length()];
        int i = 0;
        while(it.hasNext()){
            String key = (String)it.next();
            try {
                // i is incremented before getInt runs, so a non-integer value leaves its slot at 0
                // and the later ids keep their own positions.
                provider[i++] = providerObject.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return provider;
    }

    public boolean isValidProvider(int provider){
        return isValidProvider(getNameByProvider(provider));
    }

    public  boolean isValidProvider(String providerName){
        // Only these two names are rejected, so any other name counts as valid, including the ""
        // that getNameByProvider returns for an unknown id.
        return !"Provider_Not_Selected".equals(providerName) && !"Provider_InvalidPlatform".equals(providerName);
    }

    /**
     * Scans enumID for the first key whose value equals name and returns that key as an int, or -1
     * when no key matches; the keys must be decimal integers for parseInt.
     */
    public int getProviderByName(String name){
        int provider = -1;
        try{
            JSONObject enumidJsonObject=mJsonObject.getJSONObject("enumID");
            Iterator<?> it=enumidJsonObject.keys();
            while(it.hasNext()){
                String key = (String)it.next();
                String value = enumidJsonObject.getString(key);
                if(value.equals(name)){
                    provider = Integer.parseInt(key);
                    break;
                }
            }

        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return provider;
    }

    /**
     * Returns "" when enumID or the id is missing; callers then look up a provider object named ""
     * and fall back in turn.
     */
    public String getNameByProvider(int provider){
        String providerName = "";
        try{
            JSONObject enumidJsonObject=mJsonObject.getJSONObject("enumID");
            providerName = enumidJsonObject.getString(String.valueOf(provider));
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return providerName;
    }

    /**
     * Does the same lookup as getStringByProvider, but with the enumID step written out inline.
     */
    public String getInitClassName(int provider) {
        String initClassName = "";
        try{
            JSONObject enumidJsonObject=mJsonObject.getJSONObject("enumID");
            String providerName = enumidJsonObject.getString(String.valueOf(provider));
            initClassName = mJsonObject.getJSONObject(providerName).getString("initClassName");
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return initClassName;
    }

    /**
     * Uses the login provider from CommonSettings and returns true only when its "logout" value is
     * exactly 1; a missing value reads as -1 and gives false.
     */
    public boolean isNeedThirdLogout() {

        int provider = CommonSettings.getSharedInstance().getProviderLogin();
        int needLogout = getIntByProvider(provider, "logout");
        Log.e("paymentSetting", String.valueOf(needLogout));
        return needLogout == 1 ? true : false;
    }

    /**
     * Unlike the other string getters, this returns null rather than "" when any step of the
     * lookup fails.
     */
    public String getClassNameByProvider(int provider,String classNameKey) {
        String className = null;
        try{
            JSONObject enumidJsonObject=mJsonObject.getJSONObject("enumID");
            String providerName = enumidJsonObject.getString(String.valueOf(provider));
            JSONObject thirdJsonObject=mJsonObject.getJSONObject(providerName);
            className = thirdJsonObject.getString(classNameKey);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return className;
    }

    /**
     * Lines are joined without separators, so the line breaks of the asset are dropped; the whole
     * text is logged at info level before it is returned.
     */
    private String readFile(String fileName){
        String result = "";
        try{
            AssetManager assetManager = AppContext.getInstance().getAssets();
            InputStreamReader inputStreamReader=new InputStreamReader(assetManager.open(fileName), "UTF-8");
            BufferedReader reader=new BufferedReader(inputStreamReader);
            String tempString = null;
            while((tempString=reader.readLine())!=null){
                result+=tempString;
            }
            reader.close();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        Log.i(TAG, result);
        return result;
    }
}
