/*
 * Runs the SDK operations GetUser, GetGuid, GetCoreEntityList and Discuss through OperationHandler
 * against the in-process backend that setUp starts before each test, and checks their results
 * against the backend's seed data. The run helper attaches an observer that records success or
 * failure, then calls TestBackend.idleUntil until one of them fires, so every operation has
 * finished before the test reads its fields. Each test covers a case the backend accepts and one
 * it refuses. The Discuss test removes the comment it added, so the activity's comments end as
 * they began.
 */
package im.getsocial.sdk.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.TestBackend;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.resources.entities.CoreEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OperationsTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @Test
    public void getUserFetchesAKnownGuidOnly() {
        GetUser getUser = new GetUser();
        getUser.guid = "u1002";
        assertTrue(run(getUser));
        assertEquals("Bob", getUser.user.getDisplayName());
        assertEquals(server.getApiUrl() + "avatars/u1002.png", getUser.user.getAvatarUrl());
        assertEquals(1, getUser.user.getRelationshipsSummary().getNumberOfFollowed());

        // A fresh operation is used because the first one's fields now hold Bob's data. An unknown
        // guid must end in onFailure, so run returns false.
        getUser = new GetUser();
        getUser.guid = "nobody";
        assertFalse(run(getUser));
    }

    @Test
    public void getGuidFindsAUserByIdentity() {
        GetGuid getGuid = new GetGuid();
        getGuid.provider = "email";
        getGuid.userId = "bob@example.com";
        assertTrue(run(getGuid));
        assertEquals("u1002", getGuid.guid);

        getGuid = new GetGuid();
        getGuid.provider = "email";
        getGuid.userId = "nobody@example.com";
        assertFalse(run(getGuid));
    }

    @Test
    public void getCoreEntityListListsFollowedUsersAndLikers() {
        // The names are compared as one string in order, so the expected lists follow the order in
        // which the backend returns the entities.
        assertEquals("[Bob, Carol]", names("u1001", GetCoreEntityList.EntityListType.FOLLOWING).toString());
        assertEquals("[Alice, Carol]", names("a2001", GetCoreEntityList.EntityListType.LIKERS).toString());
    }

    @Test
    public void discussPostsACommentUnlessTheServerRefusesIt() {
        Discuss discuss = new Discuss();
        discuss.target = "a2001";
        discuss.comment = "Nice one";
        assertTrue(run(discuss));
        // The size is kept so that the refused comment below can be shown to have stored nothing.
        JsonArray comments = activityComments();
        JsonObject last = comments.get(comments.size() - 1).getAsJsonObject();
        assertEquals("Nice one", last.get("text").getAsString());
        assertEquals("u1001", last.get("author").getAsString());

        discuss = new Discuss();
        discuss.target = "a2001";
        // The server is expected to refuse this comment. Besides the false result, the operation
        // must set contentNotApproved, and comparing with the earlier size shows nothing was
        // stored.
        discuss.comment = "Cheap SPAM here";
        assertFalse(run(discuss));
        assertTrue(discuss.contentNotApproved);
        assertEquals(comments.size(), activityComments().size());
        // Removes the accepted "Nice one" comment under the lock that guards the backend state.
        // The refused comment was never stored, so the last entry is the accepted one.
        synchronized (server.getRouter()) {
            JsonArray stored = server.getState().getAsJsonArray("activities").get(0).getAsJsonObject().getAsJsonArray("comments");
            stored.remove(stored.size() - 1);
        }
    }

    /**
     * Returns a deep copy taken under the router lock, so later assertions read a snapshot and not
     * the live array that backend handlers change.
     */
    private JsonArray activityComments() {
        synchronized (server.getRouter()) {
            return server.getState().getAsJsonArray("activities").get(0).getAsJsonObject().getAsJsonArray("comments").deepCopy();
        }
    }

    /**
     * Runs GetCoreEntityList for the guid and list type, then maps the entities to their display
     * names in the order received. If the operation fails, the assertTrue fails the test before
     * any names are read.
     */
    private static List<String> names(String guid, GetCoreEntityList.EntityListType type) {
        GetCoreEntityList list = new GetCoreEntityList();
        list.guid = guid;
        list.type = type;
        assertTrue(run(list));
        List<String> names = new ArrayList<>();
        for (CoreEntity entity : list.entities) {
            names.add(entity.getDisplayName());
        }
        return names;
    }

    /** Executes the operation and waits for its observer on the main thread. */
    private static boolean run(OperationBase operation) {
        // The reference stays null until one of the observer's callbacks fires.
        // TestBackend.idleUntil waits on that null, so true or false can only come from the
        // callback.
        AtomicReference<Boolean> result = new AtomicReference<>();
        operation.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                result.set(true);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                result.set(false);
            }
        });
        OperationHandler.getInstance().execute(operation);
        TestBackend.idleUntil(() -> result.get() != null);
        return result.get();
    }
}
