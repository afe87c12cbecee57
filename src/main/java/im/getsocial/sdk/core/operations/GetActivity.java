/*
 * Set guid, execute, then read activity in the observer. Only status 200 counts as success.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;

/**
 * Fetches the activity with the given guid.
 */
public class GetActivity extends OperationBase {
    public String guid;
    public Activity activity;

    @Override
    protected String getPath() {
        return "activities/" + guid;
    }

    @Override
    protected boolean onResponse(int status, JsonObject reply) {
        if (status != 200) {
            return false;
        }
        // Takes the first resource in the reply. A reply without data makes ResourceFactory throw
        // ParsingException, which OperationHandler reports as failure.
        activity = new ResourceFactory<>(Activity.class, reply).get(0);
        return true;
    }
}
