/*
 * Holds a set of message ids in serializable form under a fixed serialVersionUID.
 */
package com.mimeren.eshore.message;

import java.io.Serializable;
import java.util.HashSet;

/**
 * 已显示过的消息ID集合，由 MessagesStore 序列化到 msgid_store 文件
 */
class MessageIDStore implements Serializable {
	private static final long serialVersionUID = 1L;

	HashSet<Integer> mMsgIDsHashSet;
}
