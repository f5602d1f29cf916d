/*
 * Keeps the message list for the message center as a lazily loaded singleton. Each message is
 * stored in a SharedPreferences file as its toString text under indexed keys. Every change
 * re-sorts the list, rewrites the whole file and notifies Observable observers. A separate
 * serialized set of already-executed message IDs is kept in a file. That file sits on external
 * storage when it is mounted, otherwise in the app's files directory, and MessageService uses it
 * so that a command does not run twice.
 */
package com.mimeren.eshore.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.mimeren.eshore.message.model.Command;
import com.mimeren.eshore.message.model.Message;
import com.mimeren.eshore.util.LogUtil;
import com.mimeren.eshore.util.SerializableUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;

public class MessagesStore extends Observable {
	private static final String TAG = "MessagesStore";
	private static final String STORAGE_FILE = "messages";
	private static final String KEY_MESSAGE_COUNT = "message_count";
	private static final String KEY_MESSAGE = "message";

	private final static String MESSAGEID_STORE_FILE = "/msgid_store";
	/** msgid_store 文件里只有这几个类，读取时不还原别的类 */
	private final static Class<?>[] MESSAGEID_STORE_TYPES = { MessageIDStore.class, HashSet.class, Integer.class,
			Number.class };
	/**
	 *缓存的消息ID  Hash　Set的大小上限
	 *加载时超过则清空消息ID， 并写回缓存文件
	 */
	private final static int MESSAGE_ID_COUNT_THRESHOLD = 30;
	/**
	 * 系统自有正常的消息ID
	 */
	private static final int NORAML_MSGID = 10000;

	private static MessagesStore sInstance;
	private List<Message> mMessageList;
	private MessageIDStore mMsgIdStore = null;
	private Context mContext;

	private MessagesStore(Context context) {
		mContext = context;
	}

	public static MessagesStore getInstance(Context context) {
		if (sInstance == null) {
			// Holds the application context, so the singleton does not keep the caller's context
			// alive.
			sInstance = new MessagesStore(context.getApplicationContext());
		}
		return sInstance;
	}
	/**实例不再使用时释放，以便回收*/
	public static void destroyInstance(){
		if(sInstance != null){
			sInstance = null;
		}
	}
	public List<Message> getAllMessages() {
		// A new list, so callers can reorder or remove entries without touching the stored list;
		// the Message objects themselves are shared.
		return new ArrayList<Message>(getAllMessagesInternal());
	}

	public List<Message> getUnreadMessages() {
		List<Message> messages = new ArrayList<Message>();
		for (Message message : getAllMessagesInternal()) {
			if (!message.isRead()) {
				messages.add(message);
			}
		}

		return messages;
	}

	private List<Message> getAllMessagesInternal() {
		if (mMessageList == null) {
			// Assigned before restore because restore fills only a non-null list.
			mMessageList = new ArrayList<Message>();
			restore();
		}

		return mMessageList;
	}

	/**
	 * 根据id 来查看是否存在，避免重复添加 操作完成之后就将该消息保存
	 * 也就是调用save函数将该消息对象序列化到本地
	 * 
	 * @param message
	 * @return true add successfully
	 */
	public boolean putMessage(Message message) {
		if (!hasMessage(message.getId())) {
			insertMessage(message);
			return true;
		}
		return false;
	}

	/**
	 * Put a collection of messages into storage. AppUpdate messages are
	 * returned by default, but not stored.
	 * 
	 * @param messages
	 * @return successfully put message list
	 */
	public List<Message> putMessages(List<Message> messages) {
		// Null or empty input returns null rather than an empty list, and nothing is saved.
		if (messages == null || messages.size() < 1) {
			return null;
		}

		List<Message> newMessages = new ArrayList<Message>();
		if (messages != null && messages.size() > 0) {
			List<Message> currentMessages = getAllMessagesInternal();
			for (Message message : messages) {
				if (message != null) {
					// apps update messages go into the result list directly.
					if (message.getAction().equalsIgnoreCase(Command.ACTION_APPUPDATELIST)) {
						newMessages.add(message);
					}else if (!hasMessage(message.getId())) {
						currentMessages.add(message);
						newMessages.add(message);
					} 
				}
			}

			// Sorts, saves and notifies even when the batch added nothing.
			Collections.sort(currentMessages);
			save();
			setChanged();
			notifyObservers();
		}
		return newMessages;
	}

	private void insertMessage(Message message) {
		List<Message> messages = getAllMessagesInternal();
		messages.add(message);
		Collections.sort(messages);
		save();
		setChanged();
		notifyObservers();
	}

	/**
	 * Marks a message read or unread and saves the change.
	 * 
	 * @param id
	 * @param read
	 */
	public void setMessageRead(int id, boolean read) {
		Message message = getMessage(id);
		// Nothing is written when the flag already has the requested value.
		if (message != null && message.isRead() != read) {
			message.setRead(read);
			Collections.sort(getAllMessagesInternal());
			save();
			setChanged();
			notifyObservers();
		}
	}

	public void deleteMessage(int id) {
		Message message = getMessage(id);
		if (message != null) {
			getAllMessagesInternal().remove(message);
			Collections.sort(getAllMessagesInternal());
			save();
			setChanged();
			notifyObservers();
		}
	}

	public boolean hasMessage(int id) {
		return getMessage(id) != null;
	}

	public int getUnreadMessageCount() {
		int count = 0;
		for (Message message : getAllMessagesInternal()) {
			if (!message.isRead()) {
				count++;
			}
		}

		return count;
	}

	private Message getMessage(int id) {
		// Linear scan by ID, which also triggers the lazy load.
		for (Message message : getAllMessagesInternal()) {
			if (message != null && message.getId() == id) {
				return message;
			}
		}
		return null;
	}

	public void clearMessages() {
		// If the list was never loaded, only the storage file is cleared. The executed-ID set is
		// left untouched either way.
		if (mMessageList != null) {
			mMessageList.clear();
		}
		clearStorage();
		setChanged();
		notifyObservers();
	}

	private void save() {
		if (mMessageList != null) {
			// The file is cleared first so entries from a longer previous list disappear. Example:
			// shrinking from 5 to 3 messages would otherwise leave message3 and message4 behind.
			clearStorage();
			SharedPreferences.Editor editor = getStorage().edit();
			int messageCount = mMessageList.size();
			editor.putInt(KEY_MESSAGE_COUNT, messageCount);
			for (int i = 0; i < messageCount; i++) {
				editor.putString(KEY_MESSAGE + i, mMessageList.get(i).toString());
			}
			editor.commit();
		}
	}

	private void restore() {
		if (mMessageList != null) {
			SharedPreferences storage = getStorage();
			int messageCount = storage.getInt(KEY_MESSAGE_COUNT, 0);
			// Reads keys message0 to message(n-1) in the saved order, which is already sorted.
			for (int i = 0; i < messageCount; i++) {
				String messageString = storage.getString(KEY_MESSAGE + i, null);
				mMessageList.add(Message.parse(messageString));
			}
		}
	}

	private SharedPreferences getStorage() {
		return mContext.getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);
	}

	private void clearStorage() {
		getStorage().edit().clear().commit();
	}

	public boolean isOldMessageID(int nMsgId) {
		boolean isOld = false;
		if (nMsgId < NORAML_MSGID) { // 小于 NORAML_MSGID 的消息ID不做记录，直接返回 false
			return isOld;
		}
		ensureMessageIDStore();
		if (mMsgIdStore != null && mMsgIdStore.mMsgIDsHashSet != null) {
			isOld = mMsgIdStore.mMsgIDsHashSet.contains(nMsgId);
			if (!isOld)
			{
				LogUtil.d(TAG, "isOldMessageID() going to show message Id: " + nMsgId + " , current message id HashSet: "
						+ mMsgIdStore.mMsgIDsHashSet);
			}
		}
		return isOld;
	}

	private void ensureMessageIDStore() { // loads mMsgIdStore from the cache
											// file if not loaded yet
		if (mMsgIdStore == null) {
			String state = Environment.getExternalStorageState();

			// The location is chosen from the media state at load time, so a change in mount state
			// between runs reads a different file.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mMsgIdStore = (MessageIDStore) SerializableUtil.read(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + MESSAGEID_STORE_FILE, MESSAGEID_STORE_TYPES);
			} else {
				mMsgIdStore = (MessageIDStore) SerializableUtil.read(mContext.getFilesDir().getAbsolutePath()
						+ MESSAGEID_STORE_FILE, MESSAGEID_STORE_TYPES);
			}
			// Trimming happens only on load. Example: a loaded set with 31 IDs is emptied and
			// written back, while during one run the set can grow past 30.
			if(mMsgIdStore != null && mMsgIdStore.mMsgIDsHashSet != null && mMsgIdStore.mMsgIDsHashSet.size() > MESSAGE_ID_COUNT_THRESHOLD )
			{   //缓存的消息ID超过阈值就清空之
				mMsgIdStore.mMsgIDsHashSet.clear();
				saveMessageIDStore();
			}
		}
	}

	public void addMessageID(int nMsgId) {
		if (nMsgId < NORAML_MSGID) { // 小于 NORAML_MSGID 的消息ID不做记录
			return;
		}
		ensureMessageIDStore();
		if (mMsgIdStore == null) {
			// A missing or unreadable file leaves the store null, so a new empty store is created
			// here.
			mMsgIdStore = new MessageIDStore();
		}
		if (mMsgIdStore.mMsgIDsHashSet == null) {
			mMsgIdStore.mMsgIDsHashSet = new HashSet<Integer>();
		}
		mMsgIdStore.mMsgIDsHashSet.add(nMsgId);

		// The whole set is rewritten on every added ID.
		saveMessageIDStore();
	}
	/*
	 * 将当前的缓存消息ID写入到SD 卡或内部存储的文件中
	 */

	private void saveMessageIDStore() {
		if (mMsgIdStore != null) {
			try {
				String state = Environment.getExternalStorageState();

				if (Environment.MEDIA_MOUNTED.equals(state)) {
					SerializableUtil.write(mMsgIdStore, Environment.getExternalStorageDirectory().getAbsolutePath()
							+ MESSAGEID_STORE_FILE);
				} else {
					SerializableUtil.write(mMsgIdStore, mContext.getFilesDir().getAbsolutePath() + MESSAGEID_STORE_FILE);
				}
			} catch (Exception e) {
				// Write failures are only logged; the ID stays in the in-memory set for the rest
				// of the run.
				LogUtil.i(getClass().getSimpleName(), e.toString());
			}
		}
	}

}
