/*
 * Exercises the two persisted parts of MessagesStore across reloads. In a reload, destroyInstance
 * followed by getInstance gives a fresh store that reads only what the previous one saved. The
 * test expects the message list to keep only new messages and to drop the AppUpdateList action. It
 * expects the list to come back newest first by time and to survive a damaged preferences entry.
 * The id store is expected to remember ids of 10000 and above, at most thirty, in the file
 * msgid_store. Each test starts with PushSupport.reset(false) and ends with reset(true), so no
 * singleton from an earlier test keeps state.
 */
package com.mimeren.eshore.message;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import com.mimeren.eshore.message.model.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesStoreTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        PushSupport.reset(false);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        PushSupport.reset(true);
    }

    /**
     * Builds a message from JSON; msg(2, "OpenURL", 300) parses
     * {id:2,action:'OpenURL',time:300,value:{}}, which org.json accepts despite the unquoted keys
     * and single quotes.
     */
    private static Message msg(int id, String action, long time) throws Exception {
        return Message.parse(new JSONObject("{id:" + id + ",action:'" + action + "',time:" + time + ",value:{}}"));
    }

    /** A new store, as after a restart, reading what the last one saved. */
    private MessagesStore reloaded() {
        MessagesStore.destroyInstance();
        return MessagesStore.getInstance(app);
    }

    private static List<Integer> ids(List<Message> messages) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Message m : messages) ids.add(m.getId());
        return ids;
    }

    @Test
    public void keepsMessagesNewestFirstWithTheirReadState() throws Exception {
        MessagesStore store = MessagesStore.getInstance(app);
        // putMessages is expected to return only the messages it had not stored yet, in the order
        // given (1, 2, 3), even though storage orders them by time.
        List<Message> fresh = store.putMessages(Arrays.asList(msg(1, "Launch", 100), msg(2, "OpenURL", 300),
                msg(3, "AppUpdateList", 200)));
        assertEquals(Arrays.asList(1, 2, 3), ids(fresh));
        assertTrue(store.putMessages(Arrays.asList(msg(1, "Launch", 100))).isEmpty()); // already stored

        store.setMessageRead(2, true);
        store = reloaded();
        // After the reload the order is by time, newest first: id 2 (time 300) comes before id 1
        // (time 100). Id 3 (time 200) is missing even though putMessages returned it.
        assertEquals(Arrays.asList(2, 1), ids(store.getAllMessages())); // AppUpdateList is never kept
        assertEquals(Arrays.asList(1), ids(store.getUnreadMessages()));
        store.deleteMessage(1);
        assertEquals(Arrays.asList(2), ids(reloaded().getAllMessages()));

        // Overwrites the key message0 in the messages preferences with text that is not JSON. The
        // store must still load it, as a message with id -1, instead of failing.
        app.getSharedPreferences("messages", 0).edit().putString("message0", "not json").commit();
        assertEquals(-1, reloaded().getAllMessages().get(0).getId()); // a damaged entry still loads
        reloaded().clearMessages();
        assertTrue(reloaded().getAllMessages().isEmpty());
    }

    @Test
    public void idStoreKeepsShownIdsAcrossRestartsUpToThirty() throws Exception {
        MessagesStore store = MessagesStore.getInstance(app);
        store.addMessageID(10001);
        store.addMessageID(5);
        store = reloaded();
        assertTrue(store.isOldMessageID(10001));
        assertFalse(store.isOldMessageID(5)); // ids below 10000 are not tracked
        assertFalse(store.isOldMessageID(10002));

        // Thirty more ids (10002 to 10031) make 31 in all. The live store still knows 10031, but
        // the next load finds more than thirty and starts empty.
        for (int id = 10002; id <= 10031; id++) store.addMessageID(id);
        assertTrue(store.isOldMessageID(10031));
        assertFalse(reloaded().isOldMessageID(10001)); // more than 30 ids: cleared on load

        // Same directory the store is expected to use: external storage when it is mounted,
        // otherwise the app's files dir.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : app.getFilesDir();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "msgid_store")))) {
            // A serialized Date is an object of the wrong type. The reload must discard it and
            // start an empty id store, which then saves and reloads normally.
            out.writeObject(new Date()); // the file holds something other than the id store
        }
        store = reloaded();
        assertFalse(store.isOldMessageID(10031)); // not read back: starts over
        store.addMessageID(10031);
        assertTrue(reloaded().isOldMessageID(10031));
    }
}
