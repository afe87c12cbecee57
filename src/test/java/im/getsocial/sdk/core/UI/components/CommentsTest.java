/*
 * Opens the comments dialog through CommentsViewBuilder against a BackendServer. It checks
 * rendered rows, posting, refused and offline posts, reloads after a reconnect, likes, avatar
 * hooks and nested comment lists. texts() flattens each row into one space-separated string, so
 * most assertions compare whole rows. The server is shared across tests, so setUp adds g1 only
 * once per server instance. Tests that change its state hold the router's lock and, where needed,
 * undo their change. open() waits for a new dialog and a minimum row count before returning the
 * CommentList inside it.
 */
package im.getsocial.sdk.core.UI.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.sdk.TestBackend;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.builder.CommentsViewBuilder;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.strings.Localisation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments screen and its rows against the backend stand-in, signed in as Alice (u1001).
 * a2001 is the seed's (Bob's, liked by Alice and Carol, one comment by Carol); g1, added here,
 * is the game's, with a comment by Bob that has a comment by Carol, then one by a guest without
 * an avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    /**
     * Records which server instance already holds g1, so repeated setUp calls against the same
     * server add no duplicate activity.
     */
    private static BackendServer seeded;
    /**
     * Holds the same JSON object the server serves, so tests can add to it or inspect it directly.
     */
    private static JsonObject g1;
    private final List<String> events = new ArrayList<>();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // Holds the router's lock while changing the server state, as every edit of that state in
        // these tests does.
        synchronized (server.getRouter()) {
            // When start() returns a server other than the one seeded, g1 is rebuilt and added to
            // it; otherwise the earlier g1 is reused.
            if (seeded != server) {
                seeded = server;
                // The author of g1c3 comes from TestBackend.guest(server), which gives the
                // avatar-less guest row checked in aCommentOfAUserWithoutAvatarShows.
                g1 = JsonParser.parseString("{guid:'g1',author:'app1',content:'Season two',likes:[],"
                        + "comments:[{guid:'g1c1',author:'u1002',text:'Cannot wait',comments:[{guid:'g1c2',author:'u1003',text:'Same'}]},"
                        + "{guid:'g1c3',author:'" + TestBackend.guest(server) + "',text:'Guest was here'}]}").getAsJsonObject();
                server.getState().getAsJsonArray("activities").add(g1);
            }
        }
        TestBackend.startActivity();
    }

    @After
    public void tearDown() {
        GetSocial.getInstance().setOnActionPerformListener(null);
        GetSocial.getInstance().setOnUserAvatarClickListener(null);
        GetSocial.getInstance().setOnAppAvatarClickListener(null);
    }

    @Test
    public void screenShowsTheActivityAndItsComments() {
        // Row 0 is the activity itself and the following rows are its comments, so a2001 with one
        // comment needs at least two rows.
        CommentList list = open("a2001", 2);
        assertEquals("Bob Reached level 10! 2 likes Unlike 1 comment", texts(row(list, 0)));
        assertEquals("Carol Well done 0 likes Like 0 comments", texts(row(list, 1)));
    }

    @Test
    public void aCommentOfAUserWithoutAvatarShows() {
        assertEquals("Guest Guest was here 0 likes Like 0 comments", texts(row(open("g1", 3), 2)));
    }

    @Test
    public void postingAddsTheCommentToTheListAndTheCount() {
        CommentList list = open("g1", 2);
        // The count is read at run time because earlier tests on the shared server may already
        // have posted to g1. With count comments, the header plus the new comment give count + 2
        // rows, and the new comment sits at index count + 1. For example, with 2 comments the test
        // waits for 4 rows and reads index 3.
        int count = row(list, 0).activity.getCommentsSummary().getNumberOfComments();
        EditText edit = submit("Good luck");
        TestBackend.idleUntil(() -> list.listView.getAdapter().getCount() == count + 2);
        assertEquals("Alice Good luck 0 likes Like 0 comments", texts(row(list, count + 1)));
        assertEquals(count + 1, row(list, 0).activity.getCommentsSummary().getNumberOfComments());
        // A post that succeeds also empties the input field.
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void refusedPostsClearTheInputOrShowTheConnectionError() {
        CommentList list = open("g1", 2);
        int rows = list.listView.getAdapter().getCount();
        // Waits for the input to clear, then checks that this post showed no toast.
        EditText edit = submit("cheap spam");
        TestBackend.idleUntil(() -> edit.getText().length() == 0);
        assertEquals(0, ShadowToast.shownToastCount());

        // A hook that refuses the action stops the post at POST_COMMENT. The input is already
        // empty when submit returns, since the assertion follows it with no waiting.
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> {
            events.add(action.toString());
            finalizer.finalize(false);
        });
        submit("Not allowed");
        assertEquals("[POST_COMMENT]", events.toString());
        assertEquals("", edit.getText().toString());

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the post shows the no-internet string as a toast. The network is
        // restored before the assertion so later steps and tests see a connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        submit("Offline");
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(Localisation.getLanguageStrings().ErrorNoInternetConnection, ShadowToast.getTextOfLatestToast());
        // Idling once more and comparing row counts confirms that none of the three posts added a
        // row.
        TestBackend.idleUntil(() -> true);
        assertEquals(rows, list.listView.getAdapter().getCount());
    }

    @Test
    public void commentsReloadWhenTheConnectionComesBack() {
        CommentList list = open("g1", 2);
        int rows = list.listView.getAdapter().getCount();
        // Adds a comment straight to the server's copy of g1 while the list is open. Only a reload
        // after the disconnect and connect below can bring it into the list.
        synchronized (server.getRouter()) {
            g1.getAsJsonArray("comments").add(JsonParser.parseString("{guid:'g1c9',author:'u1003',text:'Back again'}"));
        }
        GSWAMPClient.getInstance().disconnect();
        // connect(null) passes no listener; the test relies on the open list refreshing once the
        // connection is back.
        GSWAMPClient.getInstance().connect(null);
        TestBackend.idleUntil(() -> list.listView.getAdapter().getCount() == rows + 1);
        assertEquals("Carol Back again 0 likes Like 0 comments", texts(row(list, rows)));
    }

    @Test
    public void likeTogglesOnTheServerAndLikesOpenTheLikers() {
        Activity header = row(open("g1", 2), 0);
        // g1 starts with an empty likes array, so one click must show "1 like", turn the button to
        // Unlike and leave the server's array holding only u1001.
        header.likeButton.performClick();
        TestBackend.idleUntil(() -> header.likesCount.getText().toString().equals("1 like"));
        assertEquals("Unlike", header.likeButton.getText().toString());
        synchronized (server.getRouter()) {
            assertEquals("[\"u1001\"]", g1.get("likes").toString());
        }

        // Clicking the likes count on a2001 opens a separate dialog with a CoreEntityList of
        // likers. The test waits until both likers load, in the order asserted below.
        row(open("a2001", 2), 0).likesCount.performClick();
        CoreEntityList likers = TestBackend.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CoreEntityList.class);
        ListView names = TestBackend.find(likers, ListView.class);
        TestBackend.idleUntil(() -> names.getAdapter().getCount() == 2);
        assertTrue(texts(likers).startsWith("2 likes"));
        assertEquals("Alice", texts(names.getAdapter().getView(0, null, names)));
        assertEquals("Carol", texts(names.getAdapter().getView(1, null, names)));
    }

    @Test
    public void avatarsCallTheHostsHooksAndCommentCountsOpenTheirComments() {
        // The hooks record either the user's guid or "app". The a2001 header reports its author
        // u1002, while the g1 header, whose author is the app, calls the app hook.
        GetSocial.getInstance().setOnUserAvatarClickListener(user -> events.add("user " + user.getGuid()));
        GetSocial.getInstance().setOnAppAvatarClickListener(() -> events.add("app"));
        row(open("a2001", 2), 0).avatar.performClick();
        CommentList g1 = open("g1", 2);
        row(g1, 0).avatar.performClick();
        assertEquals("[user u1002, app]", events.toString());

        // Clicking a comment's count opens a new dialog that lists that comment and then its
        // replies, so g1c1 gives two rows.
        row(g1, 1).commentsCount.performClick();
        CommentList g1c1 = top();
        TestBackend.idleUntil(() -> g1c1.listView.getAdapter().getCount() == 2);
        assertEquals("Bob Cannot wait 0 likes Like 1 comment", texts(row(g1c1, 0)));
        assertEquals("Carol Same 0 likes Like 0 comments", texts(row(g1c1, 1)));
    }

    @Test
    public void aReplyToACommentWithoutRepliesIsPostedAndShown() {
        // Row 1 of a2001 is a comment with no replies, so its dialog shows only that comment until
        // the reply arrives.
        row(open("a2001", 2), 1).commentsCount.performClick();
        CommentList replies = top();
        TestBackend.idleUntil(() -> replies.listView.getAdapter().getCount() == 1);
        try {
            submit("Agreed, well done");
            TestBackend.idleUntil(() -> replies.listView.getAdapter().getCount() == 2);
            assertEquals("Alice Agreed, well done 0 likes Like 0 comments", texts(row(replies, 1)));
        } finally {
            // Removes the comments array the reply created on the first activity's first comment,
            // so other tests see that comment with no replies again.
            synchronized (server.getRouter()) {
                server.getState().getAsJsonArray("activities").get(0).getAsJsonObject()
                        .getAsJsonArray("comments").get(0).getAsJsonObject().remove("comments");
            }
        }
    }

    /**
     * Compares against the dialog that was latest before show(), so it waits for the new one. It
     * then waits for at least rows entries; callers pass a minimum, not an exact count.
     */
    private CommentList open(String guid, int rows) {
        Dialog before = ShadowDialog.getLatestDialog();
        CommentsViewBuilder.construct(guid).show();
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        CommentList list = top();
        TestBackend.idleUntil(() -> list.listView.getAdapter().getCount() >= rows);
        return list;
    }

    /**
     * Searches the most recent dialog, so after a click that opens a nested list it returns that
     * new list.
     */
    private static CommentList top() {
        return TestBackend.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CommentList.class);
    }

    /**
     * Asks the adapter for a new view at the position instead of the one on screen. The cast holds
     * because every row in these lists is an Activity view.
     */
    private static Activity row(CommentList list, int position) {
        return (Activity) list.listView.getAdapter().getView(position, null, list.listView);
    }

    /**
     * Fills the first EditText in the latest dialog and fires the send action, as the keyboard's
     * send key would.
     */
    private static EditText submit(String text) {
        EditText edit = TestBackend.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        return edit;
    }

    /**
     * Joins the text of every TextView below view, depth first, with a single space between
     * non-empty parts. A view that is neither a TextView nor a ViewGroup gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            texts.append(texts.length() > 0 && !text.isEmpty() ? " " : "").append(text);
        }
        return texts.toString();
    }
}
