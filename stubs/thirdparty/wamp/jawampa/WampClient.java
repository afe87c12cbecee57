// Stand-in for the Gson-typed jawampa WAMP client API (thirdparty.wamp.jawampa) as GSWAMPClient
// and AndroidAsyncWampConnector call it; hands on to jawampa-core 0.5.0 (ws.wamp.jawampa).
package thirdparty.wamp.jawampa;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.EnumSet;

import rx.Observable;

/**
 * Wraps a ws.wamp.jawampa.WampClient. Observables emit on the client's scheduler thread (the
 * connector provider's createScheduler()).
 */
public class WampClient {

    public interface State {
    }

    public static class ConnectingState implements State {
    }

    /** The WAMP session is established (WELCOME received). */
    public static class ConnectedState implements State {
    }

    public static class DisconnectedState implements State {
    }

    private final ws.wamp.jawampa.WampClient client;

    WampClient(ws.wamp.jawampa.WampClient client) {
        this.client = client;
    }

    /** Replays the current state, then each change. */
    public Observable<State> statusChanged() {
        // jawampa's WaitingState, the pause before a reconnect, arrives as DisconnectedState, and
        // the disconnect reason that jawampa's DisconnectedState carries is dropped.
        return client.statusChanged().map(state -> state instanceof ws.wamp.jawampa.WampClient.ConnectedState ? new ConnectedState()
                : state instanceof ws.wamp.jawampa.WampClient.ConnectingState ? new ConnectingState() : new DisconnectedState());
    }

    public void open() {
        client.open();
    }

    /** Ends the session and the connection; the client cannot be opened again. */
    public Observable<Void> close() {
        return client.close();
    }

    public Observable<Reply> call(String procedure, EnumSet<CallFlags> flags, JsonArray arguments, JsonObject argumentsKw) {
        return client.call(procedure, flags(flags, ws.wamp.jawampa.CallFlags.class),
                JsonBridge.<ArrayNode>toJackson(arguments), JsonBridge.<ObjectNode>toJackson(argumentsKw)).map(Reply::new);
    }

    public Observable<Long> publish(String topic, EnumSet<PublishFlags> flags, JsonArray arguments, JsonObject argumentsKw) {
        return client.publish(topic, flags(flags, ws.wamp.jawampa.PublishFlags.class),
                JsonBridge.<ArrayNode>toJackson(arguments), JsonBridge.<ObjectNode>toJackson(argumentsKw));
    }

    public Observable<PubSubData> makeSubscription(String topic) {
        return client.makeSubscription(topic).map(PubSubData::new);
    }

    /** Each invocation is answered at once with an empty result, then emitted. */
    public Observable<Request> registerProcedure(String procedure) {
        return client.registerProcedure(procedure).map(request -> {
            // Sends an empty result before subscribers see the call; in jawampa the subscriber
            // chooses reply or replyError, so here no error can be returned.
            request.reply();
            return new Request(request);
        });
    }

    private static <A extends Enum<A>, B extends Enum<B>> EnumSet<B> flags(EnumSet<A> flags, Class<B> type) {
        EnumSet<B> result = EnumSet.noneOf(type);
        if (flags != null) {
            for (A flag : flags) {
                result.add(Enum.valueOf(type, flag.name()));
            }
        }
        return result;
    }
}
