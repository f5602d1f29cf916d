/*
 * Fetches messages newer than a given time from the push server address stored in Constants.
 * getMessages builds a GET URL whose query carries the package name, version code, channel key, a
 * hash of the device id and the time. It sends the URL through HttpRequester and turns each
 * element of the JSON array body into a Message. The singleton keeps only the application context.
 */
package com.mimeren.eshore.message.service;

import android.content.Context;
import android.net.Uri;

import com.mimeren.eshore.ctsdk.AppConfiguration;
import com.mimeren.eshore.message.model.Message;
import com.mimeren.eshore.network.HttpRequester;
import com.mimeren.eshore.util.Constants;
import com.mimeren.eshore.util.HttpUtils;
import com.mimeren.eshore.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;

/**
 * 向推送服务器请求比 lastMessageTime 新的消息
 */
public class WebServiceClient {
	private static final String TAG = "WebServiceClient";

	private static WebServiceClient sInstance;
	private Context mContext;

	private WebServiceClient(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized WebServiceClient getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WebServiceClient(context);
		}
		return sInstance;
	}

	public List<Message> getMessages(long lastMessageTime) throws Exception {
		AppConfiguration config = AppConfiguration.getInstance();
		config.initIfNeeded(mContext);
		// appendQueryParameter encodes each value, and the time is sent as its decimal string.
		String url = Uri.parse(Constants.getPushServer()).buildUpon()
				.appendQueryParameter("pn", config.getPackageName())
				.appendQueryParameter("vn", String.valueOf(config.getVersionCode()))
				.appendQueryParameter("chn", Constants.CHANNEL_APP_KEY)
				.appendQueryParameter("did", config.getAndroidIdHash(mContext))
				.appendQueryParameter("time", String.valueOf(lastMessageTime))
				.build().toString();
		LogUtil.d(TAG, "getMessages " + url);

		HttpUtils.HttpRequestResult result = new HttpRequester.Builder(url).build().request(false);
		int status = result.status.getStatusCode();
		// Any status other than 200 throws IOException instead of returning a list. A 200 reply
		// with an empty body gives an empty list, because decodeEntityAsJSONArray then returns
		// null.
		if (status != HttpStatus.SC_OK) {
			throw new IOException("push server answered " + status);
		}
		List<Message> messages = new ArrayList<Message>();
		JSONArray array = HttpUtils.decodeEntityAsJSONArray(result.entity);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws JSONException when an element is not an object, and that
				// ends the whole call with no partial list.
				messages.add(Message.parse(array.getJSONObject(i)));
			}
		}
		return messages;
	}
}
