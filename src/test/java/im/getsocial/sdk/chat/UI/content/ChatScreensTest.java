/*
 * End-to-end Robolectric tests of the chat list and chat screens, run against a local backend
 * server from TestBackend over a real WebSocket connection. The helpers share three kinds of
 * state: the dialogs the SDK shows, read through ShadowDialog; the server's JSON room state, read
 * and changed under the router's lock; and the connection, which dropConnection closes from the
 * server side. Each test opens a screen through a builder and waits with idleUntil for the text or
 * server state it expects. It then acts through clicks, synthetic touches or messages published on
 * the server as another user.
 */
package im.getsocial.sdk.chat.UI.content;

import static im.getsocial.sdk.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import im.getsocial.sdk.TestBackend;
import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.UI.builder.ChatListViewBuilder;
import im.getsocial.sdk.chat.UI.builder.ChatViewBuilder;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chat list and the chat screen as a host opens them, against the backend stand-in, signed in
 * as Alice (Bob, the other side, acts through the stand-in). Each test leaves a PNG of its screen
 * under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatScreensTest {
    /**
     * The private room between the signed-in user u1001 and u1002; its messages in server state
     * are what the screens are checked against.
     */
    private static final String BOB_ROOM = "p:u1001-u1002";
    private BackendServer server;
    /**
     * Names of the actions the listener was asked about, in order. They are compared as one list
     * string, so an extra or a missing request fails the test.
     */
    private final List<String> asked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        signIn("u1001", "alicesecret");
        TestBackend.startActivity();
    }

    @After
    public void tearDown() {
        // Clears the listener so that one test's veto can't reach the next. Each shown dialog then
        // gets up to ten back presses, one for each screen stacked inside it.
        GetSocial.getInstance().setOnActionPerformListener(null);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            for (int i = 0; i < 10 && dialog.isShowing(); i++) {
                dialog.onBackPressed();
            }
        }
    }

    @Test
    public void chatListShowsRoomsOpensChatsStartsOneAndBlocks() throws Exception {
        // Every action is refused at first, so show must open no dialog, and the latest dialog
        // stays the same object.
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> finalizer.finalize(false));
        Dialog before = ShadowDialog.getLatestDialog();
        ChatListViewBuilder.construct().show();
        assertSame(before, ShadowDialog.getLatestDialog());
        // After that, only opening the chat list and private chats is allowed.
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> finalizer.finalize(action == GetSocial.Action.OPEN_CHAT_LIST || action == GetSocial.Action.OPEN_PRIVATE_CHAT));

        Dialog dialog = show(ChatListViewBuilder.construct());
        ChatList list = (ChatList) top(dialog);
        // The room's newest message text, read from server state, must show as the preview in the
        // list.
        String last = lastText(BOB_ROOM);
        idleUntil(() -> shown(dialog).contains("Offline") && shown(dialog).contains(last));
        assertTrue(shown(dialog), shown(dialog).contains("Bob") && shown(dialog).contains("Start a chat"));
        shot(dialog, "chat-list");

        // The list order is not fixed, so the room's row is found from the adapter's first item
        // and is assumed to be 1 otherwise.
        int bob = list.chatAdapter.getItem(0).getTopic().equals(BOB_ROOM) ? 0 : 1;
        list.listView.performItemClick(null, bob, 0);
        Chat chat = (Chat) top(dialog);
        idleUntil(() -> chat.chatRoomAdapter.getMessages().size() == messages(BOB_ROOM).size() && shown(dialog).contains(last));
        dialog.onBackPressed();

        // Starting a chat goes through a user list, and choosing u1002 must reopen the existing
        // room topic rather than a new one.
        click(dialog, "Start a chat");
        idleUntil(() -> top(dialog) instanceof CoreEntityList && shown(dialog).contains("Carol"));
        click(dialog, "Bob");
        Chat started = (Chat) top(dialog);
        idleUntil(() -> started.chatRoom != null && BOB_ROOM.equals(started.chatRoom.getTopic()) && shown(dialog).contains(last));
        dialog.onBackPressed();
        // One back press closes the chat and the other closes the user list, which returns to the
        // chat list.
        dialog.onBackPressed();

        // The long press opens the room menu. Before its first item is clicked, the adapter is
        // swapped so that position bob holds another room: for bob 0 the list becomes [elsewhere,
        // room], for bob 1 it becomes [room, elsewhere]. The mute must still land on the room that
        // was pressed.
        list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, null, bob, 0);
        ArrayList<ChatRoom> replaced = new ArrayList<>(Arrays.asList(list.chatAdapter.getItem(bob)));
        replaced.add(bob, ChatManager.getInstance().createGlobalChatroomWithName("elsewhere"));
        list.chatAdapter.setChatRooms(replaced);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil(() -> room(BOB_ROOM).getAsJsonArray("muted").contains(new JsonPrimitive("u1001")));
        // Undoes the mute through a server call made as u1001.
        server.getChat().call("u1001", "/chat/unmute", json("{'_topic':'" + BOB_ROOM + "'}"));

        dialog.onBackPressed();
        // Once the list is closed, no ChatManager observer may belong to a class nested in
        // ChatList. A later dropped connection must also leave the closed list's no-connection
        // view hidden.
        assertFalse(ChatManager.getInstance().getObservers().stream().anyMatch(o -> o.get() != null && o.get().getClass().getEnclosingClass() == ChatList.class));
        dropConnection();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list.noConnectionView.getVisibility());
    }

    @Test
    public void chatListOfAUserWithoutRoomsAndFollowsThenWithoutConnection() throws Exception {
        // u1003 has no rooms. The finally block signs back in as u1001 because the other tests
        // expect that user.
        signIn("u1003", "carolsecret");
        try {
            Dialog dialog = show(ChatListViewBuilder.construct());
            ChatList list = (ChatList) top(dialog);
            idleUntil(() -> list.noChatsView.isShown());
            assertTrue(shown(dialog), shown(dialog).contains("No chats yet") && shown(dialog).contains("Invite friends"));
            shot(dialog, "chat-list-empty");

            dropConnection();
            idleUntil(() -> list.noConnectionView.isShown());
            // Going offline replaces the empty state: both the no-chats view and the invite text
            // must be gone.
            assertFalse(list.noChatsView.isShown() || shown(dialog).contains("Invite friends"));
            shot(dialog, "chat-list-offline");
        } finally {
            signIn("u1001", "alicesecret");
        }
    }

    @Test
    public void chatWithAUserShowsHistorySendsReceivesTypingPresenceAndMarksRead() throws Exception {
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> {
            asked.add(action.name());
            // Everything is allowed except sending a private message, so the first send is
            // refused.
            finalizer.finalize(action != GetSocial.Action.SEND_PRIVATE_CHAT_MESSAGE);
        });
        long opened = System.currentTimeMillis();
        Dialog dialog = show(ChatViewBuilder.constructWithUserId("u1002"));
        Chat chat = (Chat) top(dialog);
        int history = messages(BOB_ROOM).size();
        // Opening the chat must load the whole history and report it read on the server, at a time
        // no earlier than the opening.
        idleUntil(() -> chat.chatRoomAdapter.getMessages().size() == history && room(BOB_ROOM).getAsJsonObject("read").get("u1001").getAsLong() >= opened);
        // The presence badge starts offline; it is compared pixel for pixel with the configured
        // image.
        idleUntil(() -> badge(chat, "presence-offline.bg-image"));

        send(chat, "Not this one");
        // Only the open and the refused send were asked about, and the count check below sees just
        // one new message, so the refused text never reached the server.
        assertEquals("[OPEN_PRIVATE_CHAT, SEND_PRIVATE_CHAT_MESSAGE]", asked.toString());
        GetSocial.getInstance().setOnActionPerformListener(null);
        send(chat, "Hello Bob");
        idleUntil(() -> shown(dialog).contains("Hello Bob") && messages(BOB_ROOM).size() == history + 1);
        assertEquals("u1001 Hello Bob", lastSender(BOB_ROOM) + " " + lastText(BOB_ROOM));

        // Acting as u1002 on the server: a text, a typing status with timeout 5 and a presence
        // change, all of which the open chat must reflect.
        server.getChat().publish("u1002", BOB_ROOM, json("{'_type':'text','_content':{'text':'Hi again'}}"));
        server.getChat().publish("u1002", BOB_ROOM, json("{'_type':'status','_content':{'status':1,'timeout':5}}"));
        server.getChat().publish("u1002", BOB_ROOM, json("{'_type':'presence','_content':{'status':1}}"));
        idleUntil(() -> shown(dialog).contains("Hi again") && shown(dialog).contains("Bob is typing") && badge(chat, "presence-online.bg-image"));
        shot(dialog, "chat");
    }

    @Test
    public void chatOpensByProviderIdTopicAndRoomName() throws Exception {
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> {
            asked.add(action.name());
            finalizer.finalize(true);
        });
        // A user found by provider id and provider name must resolve to the same private room as
        // the user id does.
        Dialog byProvider = show(ChatViewBuilder.constructWithUserIdAndProviderId("bob@example.com", "email"));
        Chat chat = (Chat) top(byProvider);
        String last = lastText(BOB_ROOM);
        idleUntil(() -> chat.chatRoom != null && BOB_ROOM.equals(chat.chatRoom.getTopic()) && shown(byProvider).contains(last));

        Dialog byTopic = show(ChatViewBuilder.constructWithChatRoomId("g:lobby"));
        idleUntil(() -> shown(byTopic).contains("Welcome to the lobby") && shown(byTopic).contains("Lobby"));

        // Opening by room name reaches the same room as its topic, and the title given to the
        // builder replaces the room's own name.
        Dialog byName = show(ChatViewBuilder.constructWithRoomName("lobby").setTitle("The lobby"));
        idleUntil(() -> shown(byName).contains("Welcome to the lobby") && shown(byName).contains("The lobby"));
        shot(byName, "chat-room-name");
        assertEquals("[OPEN_PRIVATE_CHAT, OPEN_PUBLIC_CHAT, OPEN_PUBLIC_CHAT]", asked.toString());

        Chat lobby = (Chat) top(byName);
        // A typing status in the private room adds an adapter row beyond that chat's messages. The
        // lobby's count must still equal its messages, so status rows stay in their own room.
        server.getChat().publish("u1002", BOB_ROOM, json("{'_type':'status','_content':{'status':1,'timeout':5}}"));
        idleUntil(() -> chat.chatRoomAdapter.getCount() > chat.chatRoomAdapter.getMessages().size());
        assertEquals(lobby.chatRoomAdapter.getMessages().size(), lobby.chatRoomAdapter.getCount());
    }

    @Test
    public void aMessageOfAUserWithoutAvatarShows() {
        // The guest has no avatar, and the test passes once its message appears, so a missing
        // avatar must not stop the row from showing.
        String guest = TestBackend.guest(server);
        server.getChat().call(guest, "/chat/subscribe", json("{'_topic':'g:guests','_uids':['" + guest + "']}"));
        server.getChat().publish(guest, "g:guests", json("{'_type':'text','_content':{'text':'Guest was here'}}"));
        Dialog dialog = show(ChatViewBuilder.constructWithChatRoomId("g:guests"));
        idleUntil(() -> shown(dialog).contains("Guest was here"));
    }

    @Test
    public void pullingPastTheTopLoadsEarlierMessagesAndUsersAreAddedAndRemoved() throws Exception {
        String topic = "g:history";
        server.getChat().call("u1002", "/chat/subscribe", json("{'_topic':'" + topic + "','_uids':['u1002']}"));
        // 25 messages against a first page of 20, which leaves 5 for the load of earlier messages.
        for (int i = 0; i < 25; i++) {
            server.getChat().publish("u1002", topic, json("{'_type':'text','_content':{'text':'Message " + i + "'}}"));
        }
        Dialog dialog = show(ChatViewBuilder.constructWithChatRoomId(topic));
        Chat chat = (Chat) top(dialog);
        idleUntil(() -> chat.chatRoomAdapter.getMessages().size() == 20 && !chat.loadingChatHistory);
        chat.overscrollingListView.setSelection(0);
        idleUntil(() -> chat.overscrollingListView.getFirstVisiblePosition() == 0);
        // Renaming the room on the server makes the first pull find nothing, so the spinner must
        // appear and then hide without loading. Renaming it back lets the second pull load the
        // remaining 5.
        room(topic, "g:gone");
        Chat.OverscrollView spinner = find(chat.overscrollingListView, Chat.OverscrollView.class, false);
        pull(chat.overscrollingListView);
        assertEquals(View.VISIBLE, spinner.progressBar.getVisibility());
        idleUntil(() -> spinner.progressBar.getVisibility() == View.GONE);
        room("g:gone", topic);
        pull(chat.overscrollingListView);
        idleUntil(() -> chat.chatRoomAdapter.getMessages().size() == 25);
        assertEquals("Message 0", ((ChatMessage.TextContent) chat.chatRoomAdapter.getMessages().get(0).getContent()).getMessage());
        shot(dialog, "chat-earlier");

        click(dialog, "Add user");
        idleUntil(() -> top(dialog) instanceof CoreEntityList && shown(dialog).contains("Carol"));
        click(dialog, "Carol");
        idleUntil(() -> top(dialog) == chat && room(topic).getAsJsonArray("members").contains(new JsonPrimitive("u1003")));
        dropConnection();
        // Offline hides the input and shows the no-connection view, and reconnecting must bring
        // the input back.
        idleUntil(() -> chat.noConnectionView.isShown() && !chat.input.isShown());
        shot(dialog, "chat-offline");
        GSWAMPClient.getInstance().connect(null);
        idleUntil(() -> chat.input.isShown());

        // All shown messages come from u1002, so the first shown avatar is theirs; the first menu
        // item must remove them from the room members.
        find(chat.overscrollingListView, AvatarView.class, true).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil(() -> !room(topic).getAsJsonArray("members").contains(new JsonPrimitive("u1002")));
    }

    /**
     * Signs in as the user; a change of user goes through a dropped connection, as the SDK sees
     * one.
     */
    private void signIn(String guid, String secret) {
        // Returns early when already connected as that user, so setUp does no reconnect when the
        // previous test left u1001 signed in.
        if (GSWAMPClient.getInstance().isConnected() && guid.equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid())) {
            return;
        }
        dropConnection();
        Session.getInstance().put(Session.Entity.Type.USER, guid, secret, null);
        GSWAMPClient.getInstance().connect(null);
        idleUntil(() -> GSWAMPClient.getInstance().isConnected());
    }

    private void dropConnection() {
        // Sockets are closed by the server under the router lock, then the test waits until the
        // client reports it is disconnected.
        synchronized (server.getRouter()) {
            for (WebSocket socket : server.getRouter().getConnections()) {
                socket.close();
            }
        }
        idleUntil(() -> !GSWAMPClient.getInstance().isConnected());
    }

    private static Dialog show(ViewBuilder builder) {
        // Keeps the latest dialog from before showing, so a different object means a new dialog
        // even when an earlier one is still open.
        Dialog before = ShadowDialog.getLatestDialog();
        builder.show();
        idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    private static ContentView top(Dialog dialog) {
        // The first ContentView in depth-first order, hidden views included; the tests treat it as
        // the current screen.
        return find(dialog.getWindow().getDecorView(), ContentView.class, false);
    }

    private static void send(Chat chat, String text) {
        EditText field = find(chat.input, EditText.class, false);
        field.setText(text);
        // Sends through the keyboard's send action, which is what the chat listens to.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /**
     * Clicks the shown row or button with this text (a row of a list is made from its adapter).
     */
    private static void click(Dialog dialog, String text) {
        View root = top(dialog);
        ListView list = find(root, ListView.class, true);
        // Rows are built fresh from the adapter, so rows off screen are found too. A row that is
        // itself a TextView is skipped and left to the search of shown text views below.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row, false).contains(text) && !(row instanceof TextView)) {
                row.performClick();
                return;
            }
        }
        for (View view : all(root, TextView.class, true)) {
            if (((TextView) view).getText().toString().equals(text)) {
                // Walks up from the matching text to the nearest ancestor that has a click
                // listener, and clicks that.
                while (!view.hasOnClickListeners()) {
                    view = (View) view.getParent();
                }
                view.performClick();
                return;
            }
        }
        // The failure message lists every shown text, so it is clear what was on screen.
        throw new AssertionError("no " + text + " in " + shown(dialog));
    }

    private static void pull(ListView list) {
        long time = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2;
        // A synthetic drag straight down from y 50 to y 400 in 50 px steps over 500 ms, which
        // pulls the list past its top.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int y = 100; y <= 400; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, x, 400, 0));
    }

    private static boolean badge(Chat chat, String image) {
        // The badge is the first child of the chat's first child. It matches only when shown and
        // when its bitmap equals the configured image pixel for pixel.
        ImageView badge = (ImageView) ((ViewGroup) chat.getChildAt(0)).getChildAt(0);
        return badge.isShown() && ((BitmapDrawable) badge.getDrawable()).getBitmap().sameAs(GetSocial.getConfiguration().getBitmap(image));
    }

    private static String shown(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView(), true);
    }

    private static String texts(View root, boolean shownOnly) {
        StringBuilder texts = new StringBuilder();
        for (View view : all(root, TextView.class, shownOnly)) {
            // Each text is followed by |, so contains checks can match whole strings or parts of
            // them.
            texts.append(((TextView) view).getText()).append('|');
        }
        return texts.toString();
    }

    private static <T extends View> T find(View root, Class<T> type, boolean shownOnly) {
        List<View> found = all(root, type, shownOnly);
        return found.isEmpty() ? null : type.cast(found.get(0));
    }

    private static List<View> all(View view, Class<?> type, boolean shownOnly) {
        List<View> found = new ArrayList<>();
        // With shownOnly, a view that isn't VISIBLE is pruned together with all its children;
        // without it, the whole tree is searched.
        if (shownOnly && view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (type.isInstance(view)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), type, shownOnly));
        }
        return found;
    }

    private static void shot(Dialog dialog, String name) throws Exception {
        View decor = dialog.getWindow().getDecorView();
        // Draws the dialog's decor view at its current laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private JsonObject room(String topic) {
        return room(topic, topic);
    }

    /** A copy of the stand-in's room, which is renamed when newTopic differs. */
    private JsonObject room(String topic, String newTopic) {
        // Only the first room with the topic is changed, under the same router lock dropConnection
        // uses. The caller gets a deep copy, so later server changes can't alter what a test
        // already read.
        synchronized (server.getRouter()) {
            for (int i = 0; i < server.getState().getAsJsonArray("rooms").size(); i++) {
                JsonObject room = server.getState().getAsJsonArray("rooms").get(i).getAsJsonObject();
                if (room.get("topic").getAsString().equals(topic)) {
                    room.addProperty("topic", newTopic);
                    return room.deepCopy();
                }
            }
        }
        throw new AssertionError("no room " + topic);
    }

    private JsonArray messages(String topic) {
        return room(topic).getAsJsonArray("messages");
    }

    private String lastText(String topic) {
        JsonArray messages = messages(topic);
        return messages.get(messages.size() - 1).getAsJsonObject().getAsJsonObject("_content").get("text").getAsString();
    }

    private String lastSender(String topic) {
        JsonArray messages = messages(topic);
        return messages.get(messages.size() - 1).getAsJsonObject().get("_sender").getAsString();
    }

    private static JsonObject json(String text) {
        // Single quotes become double quotes so that JSON can be written inside Java strings; an
        // apostrophe in a message would become a quote as well.
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }
}
