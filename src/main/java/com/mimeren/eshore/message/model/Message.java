/*
 * Models one pushed message, read from JSON and written back by toString in the same field layout,
 * so saved text parses back into an equal message. Missing fields fall back to org.json's opt
 * defaults instead of failing. Sorting a list uses compareTo to put the newest first, and
 * executeCommand passes the action and value on to Command.
 */
package com.mimeren.eshore.message.model;

import android.content.Context;

import com.mimeren.eshore.util.LogUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器下发的一条推送消息：{"id","action","value","time"}，本地另存已读标记 "read"
 */
public class Message implements Comparable<Message> {
    private static final String TAG = "Message";

    private static final String JSON_ID = "id";
    private static final String JSON_ACTION = "action";
    private static final String JSON_VALUE = "value";
    private static final String JSON_TIME = "time";
    private static final String JSON_READ = "read";

    private int mId;
    private String mAction;
    private JSONObject mValue;
    private long mTime;
    private boolean mRead;

    private Message(int id, String action, JSONObject value, long time, boolean read) {
        mId = id;
        mAction = action;
        mValue = value;
        mTime = time;
        mRead = read;
    }

    /**
     * 解析保存的消息文本 ({@link #toString()} 的结果)；文本有误时返回 id 为 -1 的空消息
     */
    public static Message parse(String json) {
        try {
            return parse(new JSONObject(json));
        } catch (Exception e) {
            LogUtil.i(TAG, "parse error: " + e);
            return new Message(-1, "", null, 0, false);
        }
    }

    /**
     * Every field is optional: a missing id or time gives 0, a missing action gives an empty
     * string, a missing or non-object value gives null, and a missing read flag gives false.
     */
    public static Message parse(JSONObject json) {
        return new Message(json.optInt(JSON_ID), json.optString(JSON_ACTION),
                json.optJSONObject(JSON_VALUE), json.optLong(JSON_TIME), json.optBoolean(JSON_READ));
    }

    /**
     * Starts at 0, so an empty list returns 0 and the result is never below 0; for times 5 and 9
     * it returns 9.
     */
    public static long getMaxMessageTime(List<Message> messages) {
        long max = 0;
        for (Message message : messages) {
            max = Math.max(max, message.getTime());
        }
        return max;
    }

    public int getId() {
        return mId;
    }

    public String getAction() {
        return mAction;
    }

    public JSONObject getValue() {
        return mValue;
    }

    public long getTime() {
        return mTime;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }

    public void executeCommand(Context context) {
        // Unlike DialogActivity, this sets no completed listener, so nothing is notified when the
        // command finishes.
        Command command = Command.parse(mAction, mValue);
        command.setMessageId(mId);
        command.execute(context);
    }

    /**
     * 新消息排在前面
     */
    @Override
    public int compareTo(Message another) {
        // The arguments are swapped against natural order: with this message at time 5 and another
        // at 9, Long.compare(9, 5) is 1, so this message sorts after the newer one.
        return Long.compare(another.mTime, mTime);
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_ID, mId);
            json.put(JSON_ACTION, mAction);
            // Putting a null value removes the key, so the saved text has no value field and parse
            // restores null.
            json.put(JSON_VALUE, mValue);
            json.put(JSON_TIME, mTime);
            json.put(JSON_READ, mRead);
        } catch (JSONException e) {
            LogUtil.i(TAG, e.toString());
        }
        return json.toString();
    }
}
