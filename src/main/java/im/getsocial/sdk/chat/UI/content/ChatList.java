/*
 * Shows the user's private chat rooms in a list, with placeholders for "no chats" and "no
 * connection" and a bottom button that invites friends or starts a chat. The constructor builds
 * the views, wires tap and long-press handlers, subscribes to connection-state changes and
 * registers a ChatManager observer before starting room discovery. Discovery fills the adapter and
 * then requests presence for each room's other participant. Every path that changes visible state
 * ends in updateView, which posts to the main thread and picks which views show. onResume and
 * onPause toggle the active flag that gates button clicks, and onClose detaches the observer and
 * the connection subscription.
 */
package im.getsocial.sdk.chat.UI.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.ChatAdapter;
import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SimpleStringAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;

public class ChatList extends ContentView {
    static final String TAG = ChatList.class.getSimpleName();
    /**
     * Marks the bottom button so removeButton can find it inside linearLayout by tag.
     */
    private final String ASSET_BUTTON_TAG = "ASSET_BUTTON_TAG";
    /**
     * Set by onResume and cleared by onPause; both bottom buttons ignore taps while it is false.
     */
    boolean active;
    /**
     * The bottom button currently in linearLayout, replaced on every refreshButton(true).
     */
    private AssetButton assetButton;
    ChatAdapter chatAdapter = new ChatAdapter();
    private ChatManagerObserver chatManagerObserver;
    /**
     * Kept only so onClose can unsubscribe from the connection stream.
     */
    private Subscription connectionSubscription;
    private View dividerView;
    private FrameLayout frameLayout;
    /**
     * Bound to the main looper so updateView can touch views from observer callbacks and
     * connection events.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout linearLayout;
    OverscrollingListView listView;
    /**
     * True from the start of room discovery until it succeeds or fails; while true, an empty
     * adapter does not bring up the "no chats" placeholder.
     */
    boolean loadingRooms;
    EmptyView noChatsView;
    EmptyView noConnectionView;

    /**
     * buildView must run before anything else touches listView, because listView is null until
     * buildView creates it.
     */
    public ChatList(Context context) {
        super(context);
        setTitle(Localisation.getLanguageStrings().ChatListTitle);
        buildView();
        this.listView.setAdapter(this.chatAdapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Maps the tapped row to its ChatRoom through the adapter and hands a Chat view
                // built for it to next.
                ChatList.this.next(Chat.constructForDialog(ChatList.this.getContext(), ChatList.this.chatAdapter.getItem(index)));
            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int index, long id) {
                // The room is taken at the long press, so a list that changes while the dialog is
                // open does not change which room is muted.
                final ChatRoom chatRoom = ChatList.this.chatAdapter.getItem(index);
                // The dialog offers a single option; the handler checks the chosen label against
                // the localised string rather than the index.
                final String[] strings = {Localisation.getLanguageStrings().ChatListBlockUser};
                AlertDialog dialog = new AlertDialog.Builder(ChatList.this.getContext()).setAdapter(new SimpleStringAdapter(ChatList.this.getContext(), strings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (strings[i].equals(Localisation.getLanguageStrings().ChatListBlockUser)) {
                            // A successful mute only reaches processMuteChatroomSuccess, and a
                            // failure is only logged.
                            ChatManager.getInstance().muteRoom(chatRoom, new ChatGeneralObserver(true) {
                                protected void onSuccess(Object... objects) {
                                    ChatList.this.processMuteChatroomSuccess(chatRoom);
                                }

                                protected void onFailure(String errorMessage) {
                                    Log.e(ChatList.TAG, errorMessage);
                                }
                            });
                        }
                    }
                }).setCancelable(true).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // Returning true consumes the long press, so the normal item click does not also
                // open the room.
                return true;
            }
        });
        // Every connection-state change re-runs updateView, which switches between the list and
        // the no-connection placeholder, until the screen is closed.
        this.connectionSubscription = GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>() {
            public void call(GSWAMPClient.ConnectionState connectionState) {
                ChatList.this.updateView();
            }
        });
        // The spinner is cleared once discovery ends, or in updateView's disconnected branch.
        setLoading(true);
        // Runs last, after the views and adapter exist, because its callbacks call updateView and
        // the adapter.
        subscribeForChatNotifications();
    }

    /**
     * Only logs the muted room's topic; nothing here changes the adapter.
     */
    final void processMuteChatroomSuccess(ChatRoom chatRoom) {
        Log.i(TAG, chatRoom.getTopic() + " muted");
    }

    private void subscribeForChatNotifications() {
        // Resets the adapter's rooms before discovery, so no rooms from an earlier state are shown
        // while loadingRooms is true.
        this.chatAdapter.setChatRooms(null);
        // Any notification, whatever its method name, reloads the private rooms from ChatManager,
        // tells the adapter its data changed and refreshes the views.
        this.chatManagerObserver = new ChatManagerObserver(true) {
            protected void onNotification(String method, Object... args) {
                ChatList.this.chatAdapter.setChatRooms(ChatManager.getInstance().getPrivateChatRooms());
                ChatList.this.chatAdapter.notifyDataSetChanged();
                ChatList.this.updateView();
            }
        };
        ChatManager.getInstance().addObserver(this.chatManagerObserver);
        // Set before discovery starts so that updateView, if it runs meanwhile, keeps the "no
        // chats" placeholder hidden.
        this.loadingRooms = true;
        ChatManager.getInstance().discoverRooms(new ChatGeneralObserver(true) {
            // loadingRooms is cleared before updateView so an empty result can show the "no chats"
            // placeholder; presence is requested only after the rooms are in the adapter.
            protected void onSuccess(Object... objects) {
                ChatList.this.loadingRooms = false;
                ChatList.this.chatAdapter.setChatRooms(ChatManager.getInstance().getPrivateChatRooms());
                ChatList.this.updateView();
                ChatList.this.setLoading(false);
                ChatList.this.fetchAndSetPresence();
            }

            // On failure the adapter keeps whatever rooms it already had, and the spinner is
            // cleared just as on success.
            protected void onFailure(String error) {
                ChatList.this.loadingRooms = false;
                ChatList.this.updateView();
                ChatList.this.setLoading(false);
            }
        });
    }

    /**
     * Collects the other participant's guid for each private room and sends one presence request
     * for all of them; with three rooms it sends three ids in one call, and with no rooms it sends
     * nothing.
     */
    final void fetchAndSetPresence() {
        ArrayList<String> privateChatUsersIds = new ArrayList<>();
        for (ChatRoom chatRoom : ChatManager.getInstance().getPrivateChatRooms()) {
            privateChatUsersIds.add(chatRoom.getOtherParticipant().getGuid());
        }
        if (privateChatUsersIds.size() != 0) {
            ChatManager.getInstance().fetchPresence(privateChatUsersIds, new ChatGeneralObserver(true) {
                protected void onSuccess(Object... objects) {
                    // The first callback argument is read as a JsonObject mapping each guid to an
                    // integer; an entry whose value is 1 becomes PresenceType.fromInt(1) under
                    // that guid.
                    JsonObject data = (JsonObject) objects[0];
                    if (data != null) {
                        Map<String, InternalUser.PresenceType> presenceMap = new HashMap<>();
                        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                            presenceMap.put(entry.getKey(), InternalUser.PresenceType.fromInt(entry.getValue().getAsInt()));
                        }
                        // The adapter receives the whole map at once, and the view refresh
                        // follows.
                        ChatList.this.chatAdapter.setPresences(presenceMap);
                        ChatList.this.updateView();
                        return;
                    }
                    // A null payload is logged and leaves the adapter's presence unchanged.
                    Log.e(ChatList.TAG, "Could not fetch presence");
                }

                protected void onFailure(String error) {
                    Log.e(ChatList.TAG, error);
                }
            });
        }
    }

    /**
     * Refreshes on resume because connection and room state may have changed while the screen was
     * paused.
     */
    public void onResume() {
        this.active = true;
        updateView();
    }

    /**
     * Only clears the flag; subscriptions stay live until onClose.
     */
    public void onPause() {
        this.active = false;
    }

    /**
     * A closed list hears no more chat notifications and connection changes.
     */
    @Override
    public void onClose() {
        ChatManager.getInstance().removeObserver(this.chatManagerObserver);
        this.connectionSubscription.unsubscribe();
    }

    /**
     * Posts the work to the main thread, so several quick calls each run in turn and the last one
     * decides what shows.
     */
    public void updateView() {
        this.handler.post(new Runnable() {
            public void run() {
                // The "no chats" placeholder stays gone unless set visible below.
                int noChatsVisibility = View.GONE;
                // When connected, the list and bottom button show and the "no connection"
                // placeholder hides; the "no chats" placeholder shows only for an empty adapter
                // once loading is done, e.g. 0 rooms with loadingRooms false.
                if (GSWAMPClient.getInstance().isConnected()) {
                    ChatList.this.refreshButton(true);
                    ChatList.this.noConnectionView.setVisibility(View.GONE);
                    if (ChatList.this.chatAdapter.isEmpty() && !ChatList.this.loadingRooms) {
                        noChatsVisibility = View.VISIBLE;
                    }
                    ChatList.this.noChatsView.setVisibility(noChatsVisibility);
                    ChatList.this.listView.setVisibility(View.VISIBLE);
                    return;
                }
                // When disconnected, the spinner is cleared here as well, because discovery may
                // never report back while offline.
                ChatList.this.setLoading(false);
                // With false, refreshButton only removes the tagged button; the divider stays in
                // the layout.
                ChatList.this.refreshButton(false);
                ChatList.this.noConnectionView.setVisibility(View.VISIBLE);
                ChatList.this.noChatsView.setVisibility(View.GONE);
                ChatList.this.listView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Always removes the tagged button first. With visible true it rebuilds the divider and the
     * button: the invite button when the user has no relationships summary or follows nobody,
     * otherwise the start-chat button.
     */
    final void refreshButton(boolean visible) {
        removeButton();
        if (visible) {
            // Assumes the session's user resource is an InternalUser; the cast fails otherwise.
            InternalUser user = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GetSocial.getConfiguration().getDimension("divider.height"));
            // Removing the old divider first keeps repeated refreshes from stacking dividers above
            // the button.
            if (this.dividerView != null) {
                this.linearLayout.removeView(this.dividerView);
            }
            this.dividerView = new View(getContext());
            this.dividerView.setLayoutParams(params);
            this.dividerView.setBackgroundColor(GetSocial.getConfiguration().getColor("divider.bg-color"));
            this.linearLayout.addView(this.dividerView);
            // Removes the previous button through the field too, covering a button that the tag
            // lookup did not find.
            if (this.assetButton != null) {
                this.linearLayout.removeView(this.assetButton);
            }
            if (user.getRelationshipsSummary() == null || user.getRelationshipsSummary().getNumberOfFollowed() == 0) {
                this.assetButton = getSmartInviteButton();
            } else {
                this.assetButton = getStartChatButton();
            }
            this.linearLayout.addView(this.assetButton);
            // Bottom padding equal to the 68-unit button height keeps placeholder content from
            // sitting under the button.
            this.noChatsView.setPadding(0, 0, 0, scale(68.0f));
            this.noConnectionView.setPadding(0, 0, 0, scale(68.0f));
        }
    }

    /**
     * A tap reaches the GetSocial invite handler with ChatRoomList as its source, but only while
     * the screen is active.
     */
    private AssetButton getSmartInviteButton() {
        AssetButton button = createButton(Localisation.getLanguageStrings().InviteFriends, "invite-friends-button.bg-image-normal", "invite-friends-button.bg-image-normal-insets", "invite-friends-button.bg-image-pressed", "invite-friends-button.bg-image-pressed-insets", "invite-friends-button.text-style", "invite-friends-button.text-y-offset-normal", "invite-friends-button.text-y-offset-pressed", "invite-friends-button.bar-color");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (ChatList.this.active) {
                    GetSocial.getInstance().onInviteButtonClickListenerIntent(PluginUtils.Source.ChatRoomList);
                }
            }
        });
        return button;
    }

    /**
     * A tap opens the current user's following list; picking a user with a non-null guid opens a
     * chat with that user, and cancelling does nothing.
     */
    private AssetButton getStartChatButton() {
        AssetButton button = createButton(Localisation.getLanguageStrings().ProfileSendChatMessageButton, "start-chat-button.bg-image-normal", "start-chat-button.bg-image-normal-insets", "start-chat-button.bg-image-pressed", "start-chat-button.bg-image-pressed-insets", "start-chat-button.text-style", "start-chat-button.text-y-offset-normal", "start-chat-button.text-y-offset-pressed", "start-chat-button.bar-color");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ChatList.this.active) {
                    CoreEntityList usersList = new CoreEntityList(ChatList.this.getContext());
                    // The list is keyed to the logged-in user's guid, so it shows whom that user
                    // follows.
                    usersList.setGuid(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
                    usersList.setListType(GetCoreEntityList.EntityListType.FOLLOWING, false);
                    usersList.setTitle(Localisation.getLanguageStrings().ProfileSendChatMessageButton);
                    usersList.setOnCoreEntitySelectedListener(new CoreEntityList.OnCoreEntitySelectedListener() {
                        public void onCoreEntitySelected(CoreEntity entity) {
                            String userId = entity.getGuid();
                            if (userId != null) {
                                ChatList.this.next(Chat.constructWithUserId(ChatList.this.getContext(), userId));
                            }
                        }

                        public void onCancel() {
                        }
                    });
                    ChatList.this.next(usersList);
                }
            }
        });
        return button;
    }

    /**
     * Every visual property is read from the GetSocial configuration by the key passed in, so the
     * two buttons differ only in their keys, their text and their click handlers.
     */
    private AssetButton createButton(String text, String bgNormalTag, String bgNormalInsetsTag, String bgPressedTag, String pressedInsetsTag, String textStyleTag, String yOffNormalTag, String yOffPressedTag, String barColor) {
        // The height of 68 must stay in step with the placeholder padding in refreshButton.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale(68.0f));
        AssetButton assetButton = new AssetButton(getContext(), bgNormalTag, bgNormalInsetsTag, bgPressedTag, pressedInsetsTag);
        assetButton.setTextStyle(GetSocial.getConfiguration().getTextStyle(textStyleTag));
        assetButton.setTextYOffsets(GetSocial.getConfiguration().getDimension(yOffNormalTag), GetSocial.getConfiguration().getDimension(yOffPressedTag));
        assetButton.setBackgroundColor(GetSocial.getConfiguration().getColor(barColor));
        assetButton.setLayoutParams(params);
        // Padding of 10 scaled units on every side keeps the label off the button's edges.
        assetButton.setPadding(scale(10.0f), scale(10.0f), scale(10.0f), scale(10.0f));
        assetButton.setText(text);
        // The tag is what removeButton looks for, so each button that refreshButton adds can later
        // be found and removed.
        assetButton.setTag(this.ASSET_BUTTON_TAG);
        return assetButton;
    }

    /**
     * Finds at most one tagged view, the first match, and does nothing when none is present.
     */
    private void removeButton() {
        AssetButton assetButtonFromLayout = this.linearLayout.findViewWithTag(this.ASSET_BUTTON_TAG);
        if (assetButtonFromLayout != null) {
            this.linearLayout.removeView(assetButtonFromLayout);
        }
    }

    /**
     * Stacks the "no chats" placeholder, the "no connection" placeholder and the list-plus-button
     * column in one FrameLayout; later children draw above earlier ones, so the column sits on
     * top.
     */
    private void buildView() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        this.frameLayout = new FrameLayout(getContext());
        this.frameLayout.setLayoutParams(params);
        addStaticView(this.frameLayout);
        // Both placeholders start hidden and are shown only by updateView.
        this.noChatsView = new EmptyView(getContext());
        this.noChatsView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-chat-messages-placeholder.bg-image"));
        this.noChatsView.setEmptyTitle(Localisation.getLanguageStrings().ChatListPlaceholderTitle);
        this.noChatsView.setEmptyText(Localisation.getLanguageStrings().ChatListPlaceholderMessage);
        this.noChatsView.setVisibility(View.GONE);
        this.frameLayout.addView(this.noChatsView);
        this.noConnectionView = new EmptyView(getContext());
        this.noConnectionView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
        this.noConnectionView.setEmptyTitle(Localisation.getLanguageStrings().ConnectionLostTitle);
        this.noConnectionView.setEmptyText(Localisation.getLanguageStrings().ConnectionLostMessage);
        this.noConnectionView.setVisibility(View.GONE);
        this.frameLayout.addView(this.noConnectionView);
        this.linearLayout = new LinearLayout(getContext());
        // Vertical, so the list sits above the divider and the button.
        this.linearLayout.setOrientation(LinearLayout.VERTICAL);
        this.frameLayout.addView(this.linearLayout);
        this.listView = new OverscrollingListView(getContext(), null, null);
        // Zero height with weight 1 lets the list take whatever height the vertical column has
        // left after the divider and button.
        this.listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // A transparent cache colour hint lets the background show through while scrolling.
        this.listView.setCacheColorHint(Color.TRANSPARENT);
        // Zero divider height leaves the rows with no separator lines between them.
        this.listView.setDividerHeight(0);
        this.linearLayout.addView(this.listView);
    }

    /**
     * Returns the fixed identifier 2 for this screen.
     */
    public int getSourceIdentifier() {
        return 2;
    }
}
