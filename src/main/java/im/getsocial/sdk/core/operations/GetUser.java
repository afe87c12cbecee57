/*
 * Set guid before execution. On status 200 the first resource in the reply is parsed into user as
 * an InternalUser, and a reply without one fails the operation.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;

/**
 * Fetches the user with the given guid.
 */
public class GetUser extends OperationBase {
    public String guid;
    public InternalUser user;

    @Override
    protected String getPath() {
        return "users/" + guid;
    }

    @Override
    protected boolean onResponse(int status, JsonObject reply) {
        if (status != 200) {
            return false;
        }
        user = new ResourceFactory<>(InternalUser.class, reply).get(0);
        return true;
    }
}
