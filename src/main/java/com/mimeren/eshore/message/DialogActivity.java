/*
 * Turns the command carried in the launching Intent's extras into a Command and runs it with this
 * Activity as its context. The value extra is optional JSON: empty text is not parsed, and
 * unparsable text is only logged, so Command.parse gets a null value in both cases. A "Dialog"
 * action, in any letter case, keeps the Activity open until the command's completed listener calls
 * finish; every other action finishes as soon as execute returns.
 */
package com.mimeren.eshore.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mimeren.eshore.message.model.Command;
import com.mimeren.eshore.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 执行需要 Activity 的命令：Popup 弹出的对话框、通知栏的点击与删除动作
 */
public class DialogActivity extends Activity {
	private static final String TAG = "DialogActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getStringExtra("command_action");
		String valueText = intent.getStringExtra("command_value");
		// -1 when the Intent carries no message id.
		int messageId = intent.getIntExtra("message_id", -1);

		JSONObject value = null;
		if (!TextUtils.isEmpty(valueText)) {
			try {
				value = new JSONObject(valueText);
			} catch (JSONException e) {
				LogUtil.i(TAG, e.toString());
			}
		}

		Command command = Command.parse(action, value);
		command.setMessageId(messageId);
		// The listener is set before execute, so a command that completes during execute still
		// finishes the Activity.
		command.setCompletedListener(new Command.OnCompletedListener() {
			@Override
			public void onCompleted() {
				finish();
			}
		});
		command.execute(this);
		if (!"Dialog".equalsIgnoreCase(action)) {
			finish();
		}
	}
}
