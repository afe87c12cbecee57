/*
 * Builds the screen where the current user picks someone from the list of users they follow, and
 * reports the choice to a UserListObserver. Callers get an instance from construct and may set a
 * title and the invite-button flag. The view framework then calls getContentView, which sets up a
 * CoreEntityList and hands it to the content-view listener, either at once or after a registered
 * action listener approves.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.Context;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.resources.entities.CoreEntity;

public class UserListViewBuilder extends ViewBuilder {

    private static final String ACTION_DID_CANCEL_SELECTING_USER = "didCancel";
    private static final String ACTION_DID_SELECT_USER = "didSelectUser";

    UserListObserver userListObserver;
    private boolean showInviteButton = true;

    protected UserListViewBuilder() {
    }

    /**
     * The constructor is protected, so outside code gets a builder with its observer set through
     * this method; both list callbacks use the observer without a null check.
     */
    public static UserListViewBuilder construct(UserListObserver userListObserver) {
        UserListViewBuilder userListViewBuilder = new UserListViewBuilder();
        userListViewBuilder.userListObserver = userListObserver;
        return userListViewBuilder;
    }

    /**
     * Returns this builder's own type so calls such as construct(o).setTitle(t) can keep chaining.
     */
    @Override
    public UserListViewBuilder setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    protected void getContentView(Context context, OnContentViewListener onContentViewListener) {
        CoreEntityList coreEntityList = new CoreEntityList(context);

        // The list is tied to the session user's guid only while the WAMP client is connected;
        // offline, no guid is set.
        if (GSWAMPClient.getInstance().isConnected()) {
            coreEntityList.setGuid(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
        }

        coreEntityList.setListType(GetCoreEntityList.EntityListType.FOLLOWING, false);
        coreEntityList.setShowInviteButton(showInviteButton);

        // A null or empty title leaves the list's own title unchanged.
        if (getTitle() != null && !getTitle().isEmpty()) {
            coreEntityList.setTitle(getTitle());
        }
        coreEntityList.setOnCoreEntitySelectedListener(new CoreEntityList.OnCoreEntitySelectedListener() {
            @Override
            public void onCoreEntitySelected(CoreEntity coreEntity) {
                // Only the guid and display name of the picked entity reach the observer.
                userListObserver.onUserSelected(new User(coreEntity.getGuid(), coreEntity.getDisplayName()));
            }

            @Override
            public void onCancel() {
                userListObserver.onCancel();
            }
        });

        // With an action listener registered, the view is delivered only when the listener calls
        // finalize(true). If it never does, no content view is produced.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.OPEN_FRIENDS_LIST, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                @Override
                public void finalize(boolean perform) {
                    if (perform) {
                        onContentViewListener.onContentView(coreEntityList);
                    }
                }
            });
        }
        else {
            onContentViewListener.onContentView(coreEntityList);
        }
    }

    public void setShowInviteButton(boolean showInviteButton) {
        this.showInviteButton = showInviteButton;
    }

    public interface UserListObserver {
        void onUserSelected(User selectedUser);

        void onCancel();
    }
}
