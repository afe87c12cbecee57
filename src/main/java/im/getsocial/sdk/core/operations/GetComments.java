/*
 * Comments come back as Activity objects, so each can be liked or commented on like any activity.
 * Only status 200 counts as success.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;

import java.util.List;

/**
 * Fetches the comments on the target activity, oldest first.
 */
public class GetComments extends OperationBase {
    public String target;
    public List<Activity> comments;

    @Override
    protected String getPath() {
        return "activities/" + target + "/comments";
    }

    @Override
    protected boolean onResponse(int status, JsonObject reply) {
        if (status != 200) {
            return false;
        }
        // getAll keeps the order of the reply. A single object under data becomes a one-element
        // list, and missing data fails the operation.
        comments = new ResourceFactory<>(Activity.class, reply).getAll();
        return true;
    }
}
