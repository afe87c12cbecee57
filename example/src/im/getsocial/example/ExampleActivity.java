/*
 * Wires the SDK to a local BackendServer and a signed-in user, then exposes the SDK's screens and
 * the icon badge to a driver. onCreate starts the server once per process and copies its WAMP and
 * API addresses into GetSocial's static fields. It then puts a user entry into the Session, and
 * only after all of that calls init. The open... methods each build one SDK screen and show it,
 * and setBadge passes a count to the badge library.
 */
package im.getsocial.example;

import android.app.Activity;
import android.os.Bundle;

import backend.BackendServer;

import com.fenviza.androidbadger.AndroidBadger;
import com.unity3d.player.UnityPlayer;

import im.getsocial.sdk.chat.UI.builder.ChatListViewBuilder;
import im.getsocial.sdk.chat.UI.builder.ChatViewBuilder;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.builder.CommentsViewBuilder;
import im.getsocial.sdk.core.UI.builder.UserListViewBuilder;
import im.getsocial.sdk.core.User;

/**
 * The example host app: it starts the backend stand-in on loopback, points the SDK at it, starts
 * the SDK and opens its screens; as a Unity game's activity it also sets the icon badge.
 */
public class ExampleActivity extends Activity {
    /**
     * Static, so every instance of the activity in a process shares one server, and a recreated
     * activity reuses it instead of starting a second one.
     */
    private static BackendServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (server == null) {
            server = new BackendServer();
            server.start();
        }
        // Both addresses are set before init below, so init finds them already pointing at this
        // server.
        GetSocial.WAMP_BASE_URL = server.getWampUrl();
        GetSocial.API = server.getApiUrl();
        // Alice (u1001 of the stand-in's seed) resumes her session; without it a new guest signs in.
        Session.getInstance().put(Session.Entity.Type.USER, "u1001", "alicesecret", null);
        GetSocial.getInstance().init(this, "example-app");
    }

    public void openChatList() {
        ChatListViewBuilder.construct().show();
    }

    public void openChat(String userId) {
        ChatViewBuilder.constructWithUserId(userId).show();
    }

    public void openFollowing() {
        UserListViewBuilder.construct(new UserListViewBuilder.UserListObserver() {
            @Override
            public void onUserSelected(User user) {
                System.out.println("picked " + user.getDisplayName());
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    public void openComments(String activityGuid) {
        CommentsViewBuilder.construct(activityGuid).show();
    }

    /** What a Unity game does through the plug-in. */
    public void setBadge(int count) {
        // Set first so the badge call that follows runs with this activity as UnityPlayer's
        // current one.
        UnityPlayer.currentActivity = this;
        AndroidBadger.SetBadgeNumber(count);
    }
}
