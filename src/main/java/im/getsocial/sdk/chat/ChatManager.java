package im.getsocial.sdk.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.notification.UnreadChatRoomsCountMonitor;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import rx.functions.Action1;

public class ChatManager {
    static final String TAG = ChatManager.class.getSimpleName();

    public static final String ChatDidReceiveMessageNotification = "ChatDidReceiveMessageNotification";
    public static final String ChatRoomDeletedNotification = "ChatChatRoomDeletedNotification";
    public static final String ChatRoomListChangedNotification = "ChatChatRoomListChangedNotification";
    public static final String ChatRoomUnreadStatusDidChangeNotification = "ChatChatRoomUnreadStatusDidChangeNotification";
    public static final String ChatNewChatRoomAddedNotification = "ChatNewChatRoomAddedNotification";
    private static final int STATUS_MESSAGE_TIMEOUT = 2;
    private static final String DEFAULT_GLOBAL_TOPIC = "global";
    private static final String DEFAULT_TOPIC = "DEFAULT_TOPIC";

    private WAMPResultListener wampRpcRequestListener;

    /**
     * Rooms are kept with the most recently active at index 0, because addChatRoom and
     * moveChatRoomToTop insert there. addOrUpdate appends, and discoverRooms keeps the server's
     * order.
     */
    ArrayList<ChatRoom> chatRooms = new ArrayList<>();

    /**
     * Topics subscribed through subscribeForRoom. The list is cleared whenever the connection
     * drops.
     */
    ArrayList<String> subscribedRoomTopics = new ArrayList<>();

    private ArrayList<WeakReference<ChatManagerObserver>> observers =  new ArrayList<>();

    private static volatile ChatManager singleton;
    public static ChatManager getInstance() {
        if (singleton == null) {
            synchronized (ChatManager.class) {
                if (singleton == null) {
                    singleton = new ChatManager();
                }
            }
        }

        return singleton;
    }

    /**
     * Constructing the instance subscribes to connection changes and registers the room-invitation
     * listener, so this happens once, on the first getInstance call.
     */
    private ChatManager() {
        registerForConnectionChanges();
        registerForReceivingMessages();
    }

    public void addObserver(ChatManagerObserver observer) {
        // Only a weak reference is kept, so the caller must hold the observer strongly or it stops
        // receiving notifications. Adding the same observer twice delivers each notification
        // twice.
        observers.add(new WeakReference<>(observer));
    }

    public void removeObserver(ChatManagerObserver observer) {
        Iterator<WeakReference<ChatManagerObserver>> i = observers.iterator();

        while (i.hasNext()) {
            WeakReference<ChatManagerObserver> item = i.next();
            // Matching is by identity, and every matching entry is removed. Cleared references
            // stay until triggerNotification prunes them.
            if (item.get() != null && item.get() == observer) {
                i.remove();
            }
        }
    }

    public void discoverRooms(final ChatGeneralObserver observer)  {
        JsonObject callMessage = new JsonObject();
        Log.d(TAG, RPC.RPC_DISCOVER + " -" + callMessage);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_DISCOVER, callMessage, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                JsonArray rooms = jsonObject.get("data").getAsJsonArray();

                ArrayList<ChatRoom> chatRooms = new ArrayList<>();
                for (JsonElement jsonElement : rooms) {
                    chatRooms.add(ChatRoom.fromJson(jsonElement.getAsJsonObject()));
                }

                // The cache is cleared only after every room has parsed, so an exception from
                // fromJson leaves the previous list intact.
                ChatManager.this.chatRooms.clear();
                ChatManager.this.chatRooms.addAll(chatRooms);

                observer.callOnSuccess(chatRooms);
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    public void getMessagesForRoom(ChatRoom chatRoom, String fromTimestamp, int limit, final ChatGeneralObserver observer) {
        JsonObject callMessage = new JsonObject();

        callMessage.addProperty("_topic", chatRoom.getTopic());
        callMessage.addProperty("_offset", fromTimestamp);
        callMessage.addProperty("_limit", limit);

        Log.d(TAG, RPC.RPC_HISTORY + " -" + callMessage);

        GSWAMPClient.getInstance().callRPC(RPC.RPC_HISTORY, callMessage, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                List<ChatMessage> messages = new ArrayList<>();
                // A successful RPC can still carry an error payload, and that case is reported as
                // a failure.
                if (jsonObject.has("error_code")) {
                    String errorMessage = jsonObject.get("error_msg").getAsString();
                    observer.callOnFailure(errorMessage);
                } else {
                    JsonArray messageJsonElements = jsonObject.get("data").getAsJsonArray();

                    for (JsonElement element : messageJsonElements) {
                        ChatMessage message = ChatMessage.fromJson(element.getAsJsonObject());
                        messages.add(message);
                    }

                    // Messages are delivered in the reverse of the order the server returned them.
                    Collections.reverse(messages);
                    observer.callOnSuccess(messages);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    public void markChatRoomAsRead(ChatRoom chatRoom, final ChatGeneralObserver observer) {
        JsonObject callMessage = new JsonObject();

        callMessage.addProperty("_topic", chatRoom.getTopic());

        Log.d(TAG, RPC.RPC_MARK_ROOM_AS_READ + " -" + callMessage);

        GSWAMPClient.getInstance().callRPC(RPC.RPC_MARK_ROOM_AS_READ, callMessage, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                // Only the server is told; the local unread flag of the room is not changed here.
                observer.callOnSuccess();
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    public boolean hasSubscribedChatroom(ChatRoom chatRoom) {
        boolean isAlreadySubscribed = false;

        // A null room, or a null list, counts as not subscribed.
        if (subscribedRoomTopics != null && chatRoom != null) {
            for (String aSubscribedRoomTopic : subscribedRoomTopics) {
                if (aSubscribedRoomTopic.equals(chatRoom.getTopic())) {
                    isAlreadySubscribed = true;
                    break;
                }
            }
        }

        return isAlreadySubscribed;
    }

    public void joinRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        // Once subscribed, the room is returned at once without a server call; addUserToChatroom
        // forgets the subscription first, so the new member list is sent.
        if (!hasSubscribedChatroom(chatRoom)) {

            JsonObject body = new JsonObject();

            JsonArray uids = new JsonArray();
            body.add("_uids", uids);

            for (int i = 0; i < chatRoom.getOtherParticipants().size(); i++) {
                uids.add(chatRoom.getOtherParticipants().get(i).getGuid());
            }

            // The current user is always appended after the other participants, so the server
            // receives the full member list.
            uids.add(Session.getInstance().get(Session.Entity.Type.USER).getGuid());

            body.addProperty("_topic", chatRoom.getTopic());
            body.addProperty("_name", chatRoom.getName());

            Log.d(TAG, RPC.RPC_JOIN_ROOM + " - " + body);

            GSWAMPClient.getInstance().callRPC(RPC.RPC_JOIN_ROOM, body, new WAMPResultListener(true) {
                @Override
                public void onSuccess(final JsonObject jsonObject) {
                    // The server's topic replaces the local one, for example the "p:DEFAULT_TOPIC"
                    // placeholder given by createChatRoomForUser. This must happen before
                    // subscribeForRoom, which subscribes under the room's current topic.
                    final String topic = jsonObject.get("topic").getAsString();

                    chatRoom.setTopic(topic);

                    subscribeForRoom(chatRoom);

                    if (observer != null) {
                        observer.callOnSuccess(chatRoom);
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (observer != null) {
                        observer.callOnFailure(errorMessage);
                    }
                }
            });

        } else if (observer != null) {
            observer.callOnSuccess(chatRoom);
        }
    }

    public void unsubscribeChatRoom(ChatRoom chatRoom) {
        // A null room is ignored. Every matching entry is removed, then the topic is unsubscribed
        // in GSWAMPClient.
        if (chatRoom != null) {
            for (Iterator<String> iterator = subscribedRoomTopics.iterator(); iterator.hasNext(); ) {
                String aSubscribedRoomTopic = iterator.next();
                if (aSubscribedRoomTopic.equals(chatRoom.getTopic())) {
                    iterator.remove();
                }
            }

            String topic = chatRoom.getTopic();
            GSWAMPClient.getInstance().unsubscribe(topic);
        }
    }

    public void leaveRoom(ChatRoom chatRoom, final ChatGeneralObserver observer) {
        if (hasSubscribedChatroom(chatRoom)) {
            // The room is removed and unsubscribed locally before the server answers, and it
            // stays so even when the RPC fails. When the room is not subscribed, nothing is sent
            // and the observer is not called.
            for (Iterator<ChatRoom> iterator = chatRooms.iterator(); iterator.hasNext(); ) {
                ChatRoom item = iterator.next();

                if (item.getTopic().equals(chatRoom.getTopic())) {
                    iterator.remove();
                }
            }
            unsubscribeChatRoom(chatRoom);

            JsonObject body = new JsonObject();

            JsonArray uids = new JsonArray();
            body.add("_uids", uids);

            uids.add(Session.getInstance().get(Session.Entity.Type.USER).getGuid());

            body.addProperty("_topic", chatRoom.getTopic());

            GSWAMPClient.getInstance().callRPC(RPC.RPC_UNSUBSCRIBE, body, new WAMPResultListener(true) {
                @Override
                public void onSuccess(JsonObject jsonObject) {
                    if (observer != null) {
                        observer.callOnSuccess();
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (observer != null) {
                        observer.callOnFailure(errorMessage);
                    }
                }
            });
        }
    }

    public void addUserToChatroom(InternalUser otherParticipant, final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        // When addParticipant returns false, the room is reported as a success without contacting
        // the server.
        if (!chatRoom.addParticipant(otherParticipant)) {
            observer.callOnSuccess(chatRoom);
            return;
        }

        subscribedRoomTopics.remove(chatRoom.getTopic());
        joinRoom(chatRoom, new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... results) {
                observer.callOnSuccess(chatRoom);
            }

            @Override
            protected void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    public void removeUserFromChatRoom(final ChatRoom chatRoom, final InternalUser user, final ChatGeneralObserver observer) {
        JsonObject body = new JsonObject();
        body.addProperty("_topic", chatRoom.getTopic());

        JsonArray uids = new JsonArray();

        body.add("_uids", uids);
        uids.add(user.getGuid());

        Log.d(TAG, RPC.RPC_UNSUBSCRIBE + " - " + body);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_UNSUBSCRIBE, body, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                // The participant is removed locally only when the response status equals
                // StatusCode.SUCCESS, which is 200.
                if (jsonObject.get("status").getAsInt() == StatusCode.SUCCESS) {
                    chatRoom.removeParticipant(user);
                    observer.callOnSuccess(chatRoom);
                } else {
                    observer.callOnFailure("User was not removed");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    public void changePresence(final int status) {
        JsonObject callMessage = new JsonObject();
        callMessage.addProperty("_status", status);

        Log.d(TAG, RPC.RPC_CHANGE_PRESENCE + " - " + callMessage);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_CHANGE_PRESENCE, callMessage, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject object) {
                // The result is only logged, and no caller is notified.
                Log.v(TAG, "presence updated");
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e(TAG, "presence update error");
            }
        });
    }

    public void muteRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        JsonObject callMessage = new JsonObject();

        callMessage.addProperty("_topic", chatRoom.getTopic());

        Log.d(TAG, RPC.RPC_MUTE + " -" + callMessage);

        GSWAMPClient.getInstance().callRPC(RPC.RPC_MUTE, callMessage, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                observer.callOnSuccess();
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    public void unmuteRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        JsonObject callMessage = new JsonObject();

        callMessage.addProperty("_topic", chatRoom.getTopic());

        Log.d(TAG, RPC.RPC_UNMUTE + " -" + callMessage);

        GSWAMPClient.getInstance().callRPC(RPC.RPC_UNMUTE, callMessage, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                observer.callOnSuccess();
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    public void sendMessage(final ChatMessage message, final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        sendMessage(message, chatRoom, observer, false);
    }

    public void sendMessage(final ChatMessage message, final ChatRoom chatRoom, final ChatGeneralObserver observer, boolean excludeMe) {
        // Moderation runs before the payload is built so that a rewritten text is what gets
        // published. Only text messages are affected, and a null result from the hook cancels the
        // send.
        boolean canSend = textMessagePassLocalModeration(message, chatRoom);

        if (!canSend) {
            observer.callOnFailure("Message sent was cancelled after moderation");
        } else {
            final JsonObject object = new JsonObject();
            object.addProperty("_type", message.getType());

            JsonObject contentJson = new JsonObject();
            object.add("_content", contentJson);
            switch (message.getType()) {
                case "text":
                    ChatMessage.TextContent textContent = (ChatMessage.TextContent)message.getContent();
                    contentJson.addProperty("text", textContent.getMessage());
                    break;
                case "status":
                    ChatMessage.StatusContent statusContent = (ChatMessage.StatusContent)message.getContent();
                    contentJson.addProperty("status", statusContent.getStatus());
                    contentJson.addProperty("timeout", statusContent.getTimeout());
                    break;
                case "presence":
                    ChatMessage.PresenceContent presenceContent = (ChatMessage.PresenceContent)message.getContent();
                    contentJson.addProperty("status", presenceContent.getStatus());
                    contentJson.addProperty("extra", presenceContent.getExtra());
                    break;
            }

            Log.d(TAG, "publish -" + object);
            // This checks the subscription state held by GSWAMPClient, not subscribedRoomTopics.
            // When it reports no subscription, the room is joined first and the message goes to
            // the topic of the room joinRoom returns, since the join response may have replaced
            // the topic.
            if (GSWAMPClient.getInstance().isSubscribedToTopic(chatRoom.getTopic()))
            {
                GSWAMPClient.getInstance().publish(chatRoom.getTopic(), object, new WAMPResultListener(true) {
                    @Override
                    public void onSuccess(JsonObject jsonObject) {
                        observer.callOnSuccess();
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        observer.callOnFailure(errorMessage);
                    }
                }, excludeMe);
            } else {
                joinRoom(chatRoom, new ChatGeneralObserver(true) {
                    @Override
                    protected void onSuccess(Object... results) {
                        ChatRoom chatRoom = (ChatRoom) results[0];

                        GSWAMPClient.getInstance().publish(chatRoom.getTopic(), object, new WAMPResultListener(true) {
                            @Override
                            public void onSuccess(JsonObject jsonObject) {
                                observer.callOnSuccess(chatRoom);
                            }

                            @Override
                            public void onFailure(String errorMessage) {
                                observer.callOnFailure(errorMessage);
                            }
                        }, excludeMe);
                    }

                    @Override
                    protected void onFailure(String errorMessage) {
                        observer.callOnFailure(errorMessage);
                    }
                });
            }
        }
    }

    private boolean textMessagePassLocalModeration(ChatMessage message, ChatRoom chatRoom) {
        if (ChatMessage.isTextMessage(message)) {

            // room type 3 is a private chat
            GetSocial.ContentSource source = chatRoom.getType() == 3
                    ? GetSocial.ContentSource.PRIVATE_CHAT_MESSAGE : GetSocial.ContentSource.PUBLIC_CHAT_MESSAGE;

            ChatMessage.TextContent textContent = (ChatMessage.TextContent)message.getContent();
            String originalMessage = textContent.getMessage();
            String newMessage = GetSocial.getInstance().onUserGeneratedContentIntent(source, originalMessage);

            if (newMessage == null) {
                return false;
            }
            // The hook's result replaces the text inside the caller's message object, so the
            // caller sees the moderated text afterwards.
            textContent.setMessage(newMessage);
        }

        return true;
    }

    public void sendStatusMessage(int status,
                                  ChatRoom chatRoom,
                                  InternalUser sender)
    {
        ChatMessage statusMessage = new ChatMessage("", new Date(), sender);
        statusMessage.setType("status");
        statusMessage.setContent(new ChatMessage.StatusContent(status, STATUS_MESSAGE_TIMEOUT));

        sendMessage(statusMessage, chatRoom, new ChatGeneralObserver(true) {
                    @Override
                    protected void onSuccess(Object... results) {
                        Log.v(TAG, "Status sent");
                    }

                    @Override
                    protected void onFailure(String errorMessage) {
                        Log.e(TAG, errorMessage);
                    }
                },
                true);
    }

    public void sendPresence(String extra,
                             int status,
                             ChatRoom chatRoom,
                             InternalUser sender)
    {
        ChatMessage presenceMessage = new ChatMessage("", new Date(), sender);
        presenceMessage.setType("presence");
        ChatMessage.PresenceContent presenceContent = new ChatMessage.PresenceContent();
        presenceContent.setStatus(status);
        presenceContent.setExtra(extra);
        presenceMessage.setContent(presenceContent);

        sendMessage(presenceMessage, chatRoom, new ChatGeneralObserver(true) {
                    @Override
                    protected void onSuccess(Object... results) {
                        Log.e(TAG, "Presence sent");
                    }

                    @Override
                    protected void onFailure(String errorMessage) {
                        Log.e(TAG, errorMessage);
                    }
                },
                true);
    }

    public void fetchPresence(List<String> userIds, final ChatGeneralObserver observer) {
        final JsonObject callMessage = new JsonObject();
        final JsonArray array = new JsonArray();

        for (String userId : userIds) {
            array.add(userId);
        }
        callMessage.add("_uids", array);

        GSWAMPClient.getInstance().callRPC(RPC.RPC_CHARON_PRESENCE, callMessage, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                if (observer != null) {
                    // The raw response is passed through unparsed. The observer may be null.
                    observer.callOnSuccess(jsonObject);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (observer != null) {
                    observer.callOnFailure(errorMessage);
                }
            }
        });
    }

    private void addChatRoom(final ChatRoom chatRoom) {
        chatRooms.add(0, chatRoom);

        triggerNotification(ChatNewChatRoomAddedNotification, chatRoom);
    }

    public ChatRoom getChatRoom(String name) {
        ChatRoom chatRoom = null;

        for (ChatRoom aChatRoom : chatRooms) {
            if (aChatRoom.getName().equals(name)) {
                chatRoom = aChatRoom;
                break;
            }
        }

        return chatRoom;
    }

    public ChatRoom createChatRoomForUser(InternalUser otherUser) {
        ArrayList<InternalUser> participants = new ArrayList<>();
        participants.add((InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource());
        participants.add(otherUser);

        // room type 3 is a private chat
        ChatRoom newChatRoom = new ChatRoom(participants, otherUser.getDisplayName(), "p:" + DEFAULT_TOPIC, otherUser.getAvatarUrl(), 3);
        addChatRoom(newChatRoom);
        return newChatRoom;
    }

    public ChatRoom createGlobalChatroomWithName(String chatRoomName) {
        // For example, the name "lobby" gives the topic "g:lobby". The room is not added to
        // chatRooms.
        String chatRoomTopicId = "g:" + chatRoomName;
        ArrayList<InternalUser> participants = new ArrayList<>();
        Session.Entity entity = Session.getInstance().get(Session.Entity.Type.USER);
        // Returns null when there is no signed-in user entity.
        if (entity == null) {
            Log.e(TAG, "Internal user is null");
            return null;
        } else {
            participants.add((InternalUser) entity.getResource());
            // room type 1 is a global chat
            return new ChatRoom(participants, chatRoomName, chatRoomTopicId, "", 1);
        }
    }

    public ChatRoom getChatRoomForUser(String identityId) {
        // Returns the first room, in list order, whose other participants include the given guid.
        for (ChatRoom room : chatRooms) {
            for (InternalUser participant : room.getOtherParticipants()) {
                if (participant.getGuid().equals(identityId)) {
                    return room;
                }
            }
        }

        return null;
    }

    public ChatRoom getChatRoomForTopic(String topic) {
        ChatRoom room = null;
        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom.getTopic().equals(topic)) {
                room = chatRoom;
                break;
            }
        }

        return room;
    }

    public int getCountUnreadChatRooms() {
        int number = 0;
        for (ChatRoom chatRoom : chatRooms) {
            // Only private rooms, type 3, are counted.
            if (chatRoom.isUnread() && chatRoom.getType() == 3) {
                number++;
            }
        }

        return number;
    }

    public int getCountChatRooms() {
        return chatRooms.size();
    }


    public ArrayList<ChatRoom> getAllChatRooms() {
        // The copy is shallow: changing the returned list leaves the cache untouched, but the room
        // objects are shared.
        return new ArrayList<>(chatRooms);
    }

    public ArrayList<ChatRoom> getPrivateChatRooms() {
        ArrayList<ChatRoom> privateRooms = new ArrayList<>();

        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom.getType() == 3) {
                privateRooms.add(chatRoom);
            }
        }

        sortChatRooms(privateRooms);

        return privateRooms;
    }

    public void sortChatRooms(ArrayList<ChatRoom> rooms) {
        Collections.sort(rooms, new Comparator<ChatRoom>() {
            public int compare(ChatRoom o1, ChatRoom o2) {
                if (o1.getLastMessage() == null) {
                    return o2.getLastMessage() == null ? o1.getOtherParticipant().getDisplayName().compareTo(o2.getOtherParticipant().getDisplayName()) : 1;
                }

                // Rooms with a last message come first, newest first, because the timestamp
                // comparison is negated. Rooms without one follow, ordered by the other
                // participant's display name. Example: A last at 5, B last at 9, C none ("Bob"), D
                // none ("Ann") sorts as B, A, D, C.
                return o2.getLastMessage() == null ? -1 : o1.getLastMessage().getTimestamp().compareTo(o2.getLastMessage().getTimestamp()) * -1;
            }
        });
    }

    public void moveChatRoomToTop(ChatRoom actualRoom) {
        // The stored room is found by topic and may be a different instance from actualRoom. That
        // stored instance is removed, and actualRoom takes index 0. Nothing happens when no room
        // has this topic.
        if (getChatRoomForTopic(actualRoom.getTopic()) != null) {
            chatRooms.remove(getChatRoomForTopic(actualRoom.getTopic()));
            chatRooms.add(0, actualRoom);
            triggerNotification(ChatRoomListChangedNotification);
        }
    }

    protected void triggerNotification(String notification, Object... params) {
        Iterator<WeakReference<ChatManagerObserver>> i = observers.iterator();

        // Observers that have been garbage collected are pruned during notification.
        while (i.hasNext()) {
            ChatManagerObserver observer = i.next().get();
            if (observer != null) {
                observer.callOnNotification(notification, params);
            } else {
                i.remove();
            }
        }
    }

    private void cleanUp() {
        GSWAMPClient.getInstance().removeWampRPCRequestListener(wampRpcRequestListener);
        chatRooms.clear();
    }

    private void registerForConnectionChanges() {
        GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>() {
            @Override
            public void call(GSWAMPClient.ConnectionState state) {
                // Clearing the list on disconnect makes hasSubscribedChatroom return false, so
                // joinRoom contacts the server again after a reconnect.
                if (state == GSWAMPClient.ConnectionState.DISCONNECTED) {
                    if (subscribedRoomTopics != null) {
                        subscribedRoomTopics.clear();
                    }
                }
            }
        });
    }

    public void getRoomInfo(String topic, final ChatGeneralObserver observer) {
        JsonObject callMessage = new JsonObject();

        callMessage.addProperty("_topic", topic);

        Log.d(TAG, RPC.RPC_ROOM_INFO + " -" + callMessage);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_ROOM_INFO, callMessage, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                ChatRoom room = ChatRoom.fromJson(jsonObject.get("data").getAsJsonObject());
                observer.callOnSuccess(room);
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    /**
     * Listen for invitations to join a room.
     */
    private void registerForReceivingMessages() {
        wampRpcRequestListener = new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                final String topic = jsonObject.get("topic").getAsString();

                getRoomInfo(topic, new ChatGeneralObserver(true) {
                    @Override
                    protected void onSuccess(Object... results) {
                        ChatRoom room = (ChatRoom) results[0];

                        // The room is stored before the monitor update so the unread count
                        // includes it. joinRoom gets a null observer, which it permits.
                        addOrUpdate(room);
                        updateUnreadRoomMonitor();
                        joinRoom(room, null);
                    }

                    @Override
                    protected void onFailure(String errorMessage) {
                        Log.e(TAG, errorMessage);
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e(TAG, errorMessage);
            }
        };

        GSWAMPClient.getInstance().addWampRPCRequestListener(wampRpcRequestListener);
    }

    final void addOrUpdate(ChatRoom room) {
        // Only the first room with the same topic is replaced. The room is appended at the end,
        // unlike addChatRoom, which inserts at the top.
        for (Iterator<ChatRoom> iterator = chatRooms.iterator(); iterator.hasNext(); ) {
            ChatRoom chatRoom = iterator.next();
            if (chatRoom.getTopic().equals(room.getTopic())) {
                iterator.remove();
                break;
            }
        }

        chatRooms.add(room);
    }

    final void updateUnreadRoomMonitor() {
        UnreadChatRoomsCountMonitor.getInstance().setNumber(getCountUnreadChatRooms());
    }

    public void subscribeForRoom(final ChatRoom room) {
        if (subscribedRoomTopics == null) {
            subscribedRoomTopics = new ArrayList<>();
        }

        // Removing any existing entry for this topic first keeps subscribedRoomTopics free of
        // duplicates when a room is subscribed again. It also unsubscribes the topic in
        // GSWAMPClient before the new subscription is made.
        unsubscribeChatRoom(room);

        subscribedRoomTopics.add(room.getTopic());
        Log.d(TAG, room.getTopic());

        if (room.isUnread()) {
            triggerNotification(ChatDidReceiveMessageNotification, room.getLastMessage(), room);
        }

        triggerNotification(ChatRoomUnreadStatusDidChangeNotification);


        GSWAMPClient.getInstance().subscribe(room.getTopic(), new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                ChatMessage message = ChatMessage.fromJson(jsonObject);

                if (message == null || message.getType() == null) {
                    return;
                }

                // Status and text messages are stored in the room, while presence messages are
                // only broadcast. Other types are stored only when they are neither supported nor
                // system messages.
                switch (message.getType()) {
                    case "status":
                        room.addMessage(message);
                        triggerNotification(ChatDidReceiveMessageNotification, message, room);
                        break;
                    case "presence":
                        triggerNotification(ChatDidReceiveMessageNotification, message, room);
                        break;
                    case "text":
                        room.addMessage(message);

                        triggerNotification(ChatDidReceiveMessageNotification, message, room);
                        moveChatRoomToTop(room);

                        // A room is marked unread only for text from someone other than the
                        // current user, so the user's own messages never raise the unread count.
                        if (!message.getSender().getGuid().equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid())) {
                            room.setUnread(true);
                            triggerNotification(ChatRoomUnreadStatusDidChangeNotification);
                        }
                        break;
                    default:
                        if (!ChatMessage.isSupportedMessage(message) && !message.isSystem()) {
                            room.addMessage(message);
                            triggerNotification(ChatDidReceiveMessageNotification, message, room);
                        }
                        break;
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e(errorMessage);
            }
        });
    }

    public ArrayList<WeakReference<ChatManagerObserver>> getObservers() {
        // This returns the live list, so changes made through it affect notification delivery.
        return observers;
    }

    public static final class RPC {
        public static final String RPC_DISCOVER = "/chat/discovery";
        public static final String RPC_HISTORY = "/chat/get_history";
        public static final String RPC_MUTE = "/chat/mute";
        public static final String RPC_UNMUTE = "/chat/unmute";
        public static final String RPC_ROOM_INFO = "/chat/room_info";
        /**
         * RPC_JOIN_ROOM maps to "/chat/subscribe", and RPC_UNSUBSCRIBE maps to "/chat/leave_room".
         * Both leaveRoom and removeUserFromChatRoom use RPC_UNSUBSCRIBE.
         */
        public static final String RPC_JOIN_ROOM = "/chat/subscribe";
        public static final String RPC_UNSUBSCRIBE = "/chat/leave_room";
        public static final String RPC_CHANGE_PRESENCE = "/chat/change_presence";
        public static final String RPC_CHARON_PRESENCE = "charon.presence";
        public static final String RPC_MARK_ROOM_AS_READ = "/chat/update_ts";
    }

    public static final class StatusCode {
        public static final int SUCCESS = 200;
    }
}
