/*
 * The caller sets target and like. The body carries like as a JSON boolean, and on status 200 the
 * activity as the server now has it is parsed from the reply.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;

/**
 * Likes the target activity as the session user (like true) or takes the like back (like false).
 * activity is the target as the server has it afterwards.
 */
public class ToggleLike extends OperationBase {
    public String target;
    public boolean like;
    public Activity activity;

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected String getPath() {
        return "activities/" + target + "/likes";
    }

    @Override
    protected JsonObject getBody() {
        JsonObject body = new JsonObject();
        body.addProperty("like", like);
        return body;
    }

    @Override
    protected boolean onResponse(int status, JsonObject reply) {
        // Only 200 succeeds here, unlike Discuss, which also accepts 201.
        if (status != 200) {
            return false;
        }
        // Activity.toggleLike copies its likes summary from this object, so a reply without data
        // fails the operation and leaves the caller's summary as it was.
        activity = new ResourceFactory<>(Activity.class, reply).get(0);
        return true;
    }
}
