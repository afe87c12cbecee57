package im.getsocial.sdk.core.UI.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import im.getsocial.sdk.TestBackend;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserListViewBuilderTest {
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        GetSocial.getInstance().setOnActionPerformListener(null);
        GetSocial.getInstance().setOnInviteButtonClickListener(null);
    }

    @Test
    public void followingListOpensWhenAllowedAndReportsPicksInvitesAndClose() {
        TestBackend.start();
        TestBackend.startActivity();
        UserListViewBuilder.UserListObserver observer = new UserListViewBuilder.UserListObserver() {
            @Override
            public void onUserSelected(User user) {
                events.add("selected " + user.getGuid() + " " + user.getDisplayName());
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        };
        GetSocial.getInstance().setOnInviteButtonClickListener(source -> events.add("invite " + source));

        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> {
            events.add("ask " + action);
            finalizer.finalize(false);
        });
        Dialog before = ShadowDialog.getLatestDialog();
        UserListViewBuilder.construct(observer).show();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowDialog.getLatestDialog());

        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> finalizer.finalize(true));
        UserListViewBuilder.construct(observer).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        ListView list = TestBackend.find(dialog.getWindow().getDecorView(), ListView.class);
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == 3);

        list.getAdapter().getView(0, null, list).performClick();
        list.getAdapter().getView(2, null, list).performClick();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[ask OPEN_FRIENDS_LIST, invite " + PluginUtils.Source.ChatRoomList + ", selected u1003 Carol, cancel]", events.toString());
    }
}
