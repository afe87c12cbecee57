/*
 * Builds and runs the screen for one chat room. Each static constructor resolves the room (from a
 * given room, a guid, a provider id, a topic or a name) and hands it to handleChatRoom, often from
 * an operation callback. The room is joined only once the screen has been shown, whichever of
 * onResume and handleChatRoom comes last. The join, history, send, presence and connection
 * callbacks in the neighbouring Chat... classes work on the package-visible fields here. onClose
 * undoes onResume: it stops listening, drops the connection subscription and cancels every task on
 * the handler.
 */
package im.getsocial.sdk.chat.UI.content;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.ChatRoomAdapter;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SimpleStringAdapter;

import java.util.ArrayList;
import java.util.Collections;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Screen of one chat room: its messages (earlier ones load when the list is pulled past its top),
 * who is typing, the other user's presence as the title badge, and an input to send. Most of its
 * callbacks are the package's Chat... classes beside it (ChatJoinObserver, ChatHistoryObserver ...).
 */
public class Chat extends ContentView {
    static final String TAG = Chat.class.getSimpleName();
    /**
     * Messages asked for per history page.
     */
    private static final int HISTORY_LIMIT = 20;
    /**
     * Without a join by then, the tooltip asks to update the game (ChatUpdateToolTipRunnable).
     */
    private static final long USER_COULD_NOT_CONNECT_DELAY = 10000;
    /**
     * While someone types, run-out typing statuses are cleared this often.
     */
    private static final long STATUS_INVALIDATION_PERIOD = 1000;

    /**
     * Null until one of the construct paths supplies a room; joining, history, marking read and
     * sending all act on it.
     */
    ChatRoom chatRoom;
    /**
     * A field initializer, so it exists before the constructor's buildView attaches it to the
     * list.
     */
    ChatRoomAdapter chatRoomAdapter = new ChatRoomAdapter(new ChatAvatarLongClickListener(this));
    /**
     * Registered on ChatManager only between the first onResume and onClose.
     */
    private final ChatManagerObserver chatManagerObserver = new ChatMessageObserver(this, true);
    /**
     * Runs on the main looper, so every view change and timer posted here runs on the UI thread,
     * and one removeCallbacksAndMessages call in onClose cancels them all.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable userCouldNotConnectRunnable = new ChatUpdateToolTipRunnable(this);
    private final Runnable statusInvalidationRunnable = new ChatStatusInvalidationRunnable(this);
    /**
     * Wraps the invalidation runnable so it schedules another tick for as long as the typing row
     * remains, one period apart, and stops once the row is gone.
     */
    private final Runnable statusInvalidation = () -> {
        this.statusInvalidationRunnable.run();
        // The typing row is still there: its statuses have not all run out yet.
        if (this.chatRoomAdapter.getCount() > this.chatRoomAdapter.getMessages().size()) {
            invalidateStatusMessage();
        }
    };
    EmptyView noConnectionView;
    OverscrollingListView overscrollingListView;
    Input input;
    TextView tooltipView;
    private TextView addUserButton;
    private Subscription connectionSubscription;
    /**
     * Set by the first onResume and cleared by onClose; it stops a second onResume from
     * subscribing or joining again.
     */
    private boolean shown;
    boolean setChatRoomWasCalled;
    /**
     * While set, reloadChatHistory starts no join; joinChatRoom and reconnectAndSend set it.
     */
    boolean joiningRoom;
    /**
     * While set, a pull past the top of the list does not start another history load.
     */
    boolean loadingChatHistory;
    InternalUser.PresenceType presence = InternalUser.PresenceType.UNKNOWN;

    public Chat(Context context) {
        super(context);
        buildView();
        // Starts out loading, with the input hidden by buildView; the room and the callbacks move
        // it on from there.
        setLoading(true);
        updateView();
    }

    /**
     * A room of the chat list.
     */
    static Chat constructForDialog(Context context, ChatRoom chatRoom) {
        Chat chat = new Chat(context);
        chat.handleChatRoom(chatRoom);
        return chat;
    }

    /**
     * The private chat with the user of this guid.
     */
    public static Chat constructWithUserId(Context context, String userId) {
        final Chat chat = new Chat(context);
        GetUser getUser = new GetUser();
        getUser.guid = userId;
        getUser.setObserver(new OperationObserver(true) {
            protected void onSuccess(OperationBase operation) {
                // A user that is found goes through handleEntity, which reuses a known private
                // room; a failed lookup only stops the loading state.
                chat.handleEntity(((GetUser) operation).user);
            }

            protected void onFailure(OperationBase operation) {
                chat.handleChatRoom(null);
            }
        });
        // Returns at once, and the room is filled in when the lookup answers.
        OperationHandler.getInstance().execute(getUser);
        return chat;
    }

    /**
     * The private chat with the user an identity provider knows by this id.
     */
    public static Chat constructWithUserIdAndProviderId(Context context, String userId, String providerId) {
        Chat chat = new Chat(context);
        GetGuid getGuid = new GetGuid();
        getGuid.userId = userId;
        getGuid.provider = providerId;
        getGuid.setObserver(new ChatGuidObserver(true, chat));
        OperationHandler.getInstance().execute(getGuid);
        return chat;
    }

    public static Chat constructWithChatRoomTopic(Context context, String topic) {
        Chat chat = new Chat(context);
        // The room is looked up by its topic, and ChatRoomInfoObserver receives the answer for
        // this chat.
        ChatManager.getInstance().getRoomInfo(topic, new ChatRoomInfoObserver(true, chat));
        return chat;
    }

    /**
     * The public room of this name.
     */
    public static Chat constructForRoomName(Context context, String roomName) {
        Chat chat = new Chat(context);
        // Unlike the other constructors, this one hands a room to handleChatRoom synchronously.
        chat.handleChatRoom(ChatManager.getInstance().createGlobalChatroomWithName(roomName));
        return chat;
    }

    /**
     * The private room with this user: the known one, or a new one (a public room the user is in
     * does not count).
     */
    void handleEntity(InternalUser user) {
        for (ChatRoom room : ChatManager.getInstance().getPrivateChatRooms()) {
            // Only the first other participant of each private room is compared, by guid.
            if (room.getOtherParticipant() != null && room.getOtherParticipant().getGuid().equals(user.getGuid())) {
                handleChatRoom(room);
                return;
            }
        }
        handleChatRoom(ChatManager.getInstance().createChatRoomForUser(user));
    }

    /**
     * Shows the room and joins it; null (no such room or user) only stops loading.
     */
    void handleChatRoom(ChatRoom room) {
        if (room == null) {
            Log.e(TAG, "No chat room to show");
            setLoading(false);
            return;
        }
        this.chatRoom = room;
        // Set only here, and only for a non-null room.
        this.setChatRoomWasCalled = true;
        // For a private room built by ChatRoom.fromJson, this name is the other user's display
        // name.
        setTitle(room.getName());
        this.addUserButton.setVisibility(View.VISIBLE);
        // Before the screen is shown, the join waits for onResume, which joins when it finds a
        // room.
        if (this.shown) {
            joinChatRoom();
        }
        updateView();
    }

    private void joinChatRoom() {
        this.joiningRoom = true;
        // The tooltip fires after 10 seconds unless the runnable is removed first; onClose's
        // removeCallbacksAndMessages removes it.
        this.handler.postDelayed(this.userCouldNotConnectRunnable, USER_COULD_NOT_CONNECT_DELAY);
        ChatManager.getInstance().joinRoom(this.chatRoom, new ChatJoinObserver(this, true));
    }

    /**
     * After a reconnect the room is joined again, which reloads presence and history.
     */
    void reloadChatHistory() {
        // With no room yet, or a join already running, there is nothing to redo.
        if (this.chatRoom != null && !this.joiningRoom) {
            joinChatRoom();
        }
    }

    void loadChatHistory() {
        this.loadingChatHistory = true;
        setLoading(true);
        // A null "before" asks for the newest page of HISTORY_LIMIT (20) messages; OverscrollView
        // passes the oldest shown message's time instead.
        ChatManager.getInstance().getMessagesForRoom(this.chatRoom, null, HISTORY_LIMIT, new ChatHistoryObserver(this, true));
    }

    /**
     * Only a private room has one other user whose presence the badge shows.
     */
    void fetchPresence(ChatRoom room) {
        InternalUser other = room.getOtherParticipant();
        // Type 3 is a private room. Any other type, or a private room without another member,
        // resets the badge to UNKNOWN at once.
        if (room.getType() == 3 && other != null) {
            ChatManager.getInstance().fetchPresence(Collections.singletonList(other.getGuid()), new ChatPresenceObserver(this, true, other.getGuid()));
        } else {
            this.presence = InternalUser.PresenceType.UNKNOWN;
            refreshTitleBadge();
        }
    }

    void refreshTitleBadge() {
        setTitleBadge(getPresenceBitmap(this.presence));
    }

    /**
     * null for UNKNOWN, which hides the badge.
     */
    Bitmap getPresenceBitmap(InternalUser.PresenceType presenceType) {
        if (presenceType == InternalUser.PresenceType.ONLINE) {
            return GetSocial.getConfiguration().getBitmap("presence-online.bg-image");
        } else if (presenceType == InternalUser.PresenceType.OFFLINE) {
            return GetSocial.getConfiguration().getBitmap("presence-offline.bg-image");
        }
        return null;
    }

    void markRoomAsRead() {
        ChatManager.getInstance().markChatRoomAsRead(this.chatRoom, new ChatMarkReadObserver(this, true));
    }

    /**
     * Clears the typing row once the statuses received so far have run out.
     */
    void invalidateStatusMessage() {
        // Removing the pending tick before posting keeps at most one tick queued, and each call
        // pushes it back by a full period.
        this.handler.removeCallbacks(this.statusInvalidation);
        this.handler.postDelayed(this.statusInvalidation, STATUS_INVALIDATION_PERIOD);
    }

    void doSend(ChatMessage message) {
        ChatManager.getInstance().sendMessage(message, this.chatRoom, new ChatSendObserver(this, true));
    }

    /**
     * The user changed since the message was typed: the room is joined again as the current user
     * before the message goes out.
     */
    void reconnectAndSend(ChatMessage message) {
        // Marked as joining so that a reconnect meanwhile starts no second join; the message goes
        // to ChatRejoinObserver wrapped in a ChatPendingMessageSender.
        this.joiningRoom = true;
        ChatManager.getInstance().joinRoom(this.chatRoom, new ChatRejoinObserver(this, true, new ChatPendingMessageSender(this, message)));
    }

    void showToolTip(String text) {
        this.tooltipView.setText(text);
        this.tooltipView.setVisibility(View.VISIBLE);
    }

    void hideToolTip() {
        this.tooltipView.setVisibility(View.GONE);
    }

    /**
     * Switches between the chat and the no-connection view, on the main thread.
     */
    void updateView() {
        // Posted rather than run inline, so calls from the constructor or from other threads take
        // effect on a later turn of the main loop.
        this.handler.post(new ChatViewUpdateRunnable(this));
    }

    /**
     * Opens the following list; the user picked there is added to the room.
     */
    private void showAddUser() {
        CoreEntityList usersList = new CoreEntityList(getContext());
        // The list shows whom the signed-in user follows, so a user must be in session here.
        usersList.setGuid(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
        usersList.setListType(GetCoreEntityList.EntityListType.FOLLOWING, false);
        usersList.setTitle(Localisation.getLanguageStrings().ChatAddUser);
        usersList.setOnCoreEntitySelectedListener(new ChatAddUserListener(this));
        next(usersList);
    }

    void showRemoveUserDialog(final InternalUser user) {
        final String[] strings = {Localisation.getLanguageStrings().ChatRemoveUser};
        // The dialog offers one entry; picking it asks ChatManager to remove the user, and
        // RemoveUserObserver only logs the outcome.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setAdapter(new SimpleStringAdapter(getContext(), strings), (dialogInterface, i) -> {
            ChatManager.getInstance().removeUserFromChatRoom(this.chatRoom, user, new RemoveUserObserver(user));
        }).setCancelable(true).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The chat listens and joins its room once it is first shown, so a chat the host does not open
     * stays idle.
     */
    @Override
    public void onResume() {
        if (!this.shown) {
            this.shown = true;
            ChatManager.getInstance().addObserver(this.chatManagerObserver);
            // Connection changes arrive on the main thread through ChatConnectionStateListener;
            // the subscription is kept so onClose can cancel it.
            this.connectionSubscription = GSWAMPClient.getInstance().getConnectionState().observeOn(AndroidSchedulers.mainThread()).subscribe(new ChatConnectionStateListener(this));
            // When the room arrived before the screen was shown, this is the join that
            // handleChatRoom deferred.
            if (this.chatRoom != null) {
                joinChatRoom();
            }
        }
        updateView();
    }

    /**
     * A closed chat hears no more messages and connection changes, and a late reply joins nothing.
     */
    @Override
    public void onClose() {
        this.shown = false;
        ChatManager.getInstance().removeObserver(this.chatManagerObserver);
        this.connectionSubscription.unsubscribe();
        // A null token removes every pending runnable and message: the tooltip timer, status ticks
        // and queued view updates.
        this.handler.removeCallbacksAndMessages(null);
    }

    private void buildView() {
        FrameLayout frameLayout = new FrameLayout(getContext());
        // Zero height with weight 1, so the frame takes the space left over along its parent's
        // layout.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        addStaticView(frameLayout);
        this.noConnectionView = new EmptyView(getContext());
        this.noConnectionView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
        this.noConnectionView.setEmptyTitle(Localisation.getLanguageStrings().ConnectionLostTitle);
        this.noConnectionView.setEmptyText(Localisation.getLanguageStrings().ConnectionLostMessage);
        // The no-connection view and the chat layout share one frame, and updateView switches
        // between them.
        this.noConnectionView.setVisibility(View.GONE);
        frameLayout.addView(this.noConnectionView);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(linearLayout);

        this.addUserButton = new TextView(getContext());
        Utilities.setTextStyle(this.addUserButton, GetSocial.getConfiguration().getTextStyle("content.text-style"));
        this.addUserButton.setText(Localisation.getLanguageStrings().ChatAddUser);
        this.addUserButton.setGravity(Gravity.RIGHT);
        this.addUserButton.setPadding(scale(10), scale(6), scale(10), scale(6));
        // Shown only once handleChatRoom has a room.
        this.addUserButton.setVisibility(View.GONE);
        this.addUserButton.setOnClickListener(view -> showAddUser());
        linearLayout.addView(this.addUserButton);

        // Rows 0 and 1 are the overscroll view and the tooltip, so message i is at row i + 2.
        OverscrollView overscrollView = new OverscrollView(this);
        // The same OverscrollView serves as both the view shown and the listener called on
        // overscroll.
        this.overscrollingListView = new OverscrollingListView(getContext(), overscrollView, overscrollView);
        this.overscrollingListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        this.overscrollingListView.setCacheColorHint(Color.TRANSPARENT);
        this.overscrollingListView.setDividerHeight(0);
        // Normal transcript mode scrolls to a new last row only when the list is already showing
        // its bottom.
        this.overscrollingListView.setTranscriptMode(OverscrollingListView.TRANSCRIPT_MODE_NORMAL);
        // The tooltip sits in a frame so that, hidden, it takes no height in the list.
        FrameLayout tooltipFrame = new FrameLayout(getContext());
        this.tooltipView = new TextView(getContext());
        Utilities.setTextStyle(this.tooltipView, GetSocial.getConfiguration().getTextStyle("content.text-style"));
        this.tooltipView.setGravity(Gravity.CENTER);
        this.tooltipView.setPadding(scale(10), scale(10), scale(10), scale(10));
        this.tooltipView.setVisibility(View.GONE);
        tooltipFrame.addView(this.tooltipView);
        // Not selectable, so taps on the tooltip do nothing; it is added before setAdapter, which
        // older Android versions require.
        this.overscrollingListView.addHeaderView(tooltipFrame, null, false);
        this.overscrollingListView.setAdapter(this.chatRoomAdapter);
        linearLayout.addView(this.overscrollingListView);

        this.input = new Input(getContext(), Localisation.getLanguageStrings().ChatInputPlaceholder, new ChatInputSubmitListener(this));
        this.input.showTopDivider();
        this.input.setVisibility(View.GONE);
        linearLayout.addView(this.input);
    }

    /**
     * Tells what came of removing a user from the room.
     */
    private static class RemoveUserObserver extends ChatGeneralObserver {
        private final InternalUser user;

        RemoveUserObserver(InternalUser user) {
            super(true);
            this.user = user;
        }

        @Override
        protected void onSuccess(Object... results) {
            Log.i(TAG, this.user.getGuid() + " removed");
        }

        @Override
        protected void onFailure(String error) {
            Log.e(TAG, error);
        }
    }

    /**
     * The outcome of joining a room: the joined room, or the error text.
     */
    interface JoinChatRoomListener {
        void roomJoined(ChatRoom room);

        void onFailure(String error);
    }

    /**
     * The list's first row: a spinner while earlier messages load after a pull past the top.
     */
    static class OverscrollView extends FrameLayout implements OverscrollingListView.OnOverscrollListener {
        final Chat chat;
        final ProgressBar progressBar;
        /**
         * Where the first message stood when the load began, kept in place after it.
         */
        int point;

        OverscrollView(Chat chat) {
            super(chat.getContext());
            this.chat = chat;
            this.progressBar = new ProgressBar(chat.getContext());
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.GONE);
            addView(this.progressBar, new FrameLayout.LayoutParams(chat.scale(24), chat.scale(24), Gravity.CENTER));
            setPadding(0, chat.scale(6), 0, chat.scale(6));
        }

        /**
         * Loads the page before the oldest message shown; with nothing shown yet there is nothing
         * earlier to load.
         */
        public void onOverscroll(OverscrollingListView.OnOverscrollActionDoneListener doneListener) {
            ArrayList<ChatMessage> messages = this.chat.chatRoomAdapter.getMessages();
            // Ends the overscroll at once when there is no room, a load is already running, or no
            // message is held yet.
            if (this.chat.chatRoom == null || this.chat.loadingChatHistory || messages.isEmpty()) {
                doneListener.onOverscrollActionDone();
                return;
            }
            // Message 0 is adapter row 2, and subtracting the first visible position turns that
            // into a child index; for example, with row 1 first visible, message 0 is child 1. If
            // message 0 has scrolled off, the index is negative, getChildAt returns null and point
            // becomes 0.
            View firstMessage = this.chat.overscrollingListView.getChildAt(2 - this.chat.overscrollingListView.getFirstVisiblePosition());
            // For example, with scale(16.0F) returning 32, a first message whose top is at 40
            // gives a point of 8.
            this.point = firstMessage != null ? firstMessage.getTop() - this.chat.scale(16.0F) : 0;
            this.progressBar.setVisibility(View.VISIBLE);
            // Asks for messages before the oldest held message's epoch-millisecond time, as a
            // string; ChatEarlierHistoryObserver gets the done listener so it can end the
            // overscroll.
            String before = String.valueOf(messages.get(0).getTimestamp().getTime());
            ChatManager.getInstance().getMessagesForRoom(this.chat.chatRoom, before, HISTORY_LIMIT, new ChatEarlierHistoryObserver(this, true, doneListener));
        }
    }
}
