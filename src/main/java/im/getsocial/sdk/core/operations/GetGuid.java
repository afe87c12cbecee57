/*
 * Given provider and userId, fetches the matching entity and keeps only its guid. Only status 200
 * succeeds.
 */
package im.getsocial.sdk.core.operations;

import android.net.Uri;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.CoreEntity;

/**
 * Finds the guid of the user known to an identity provider by the given user id.
 */
public class GetGuid extends OperationBase {
    public String provider;
    public String userId;
    public String guid;

    @Override
    protected String getPath() {
        // Both parts are percent-encoded, so a user id containing a slash or space stays one path
        // segment. For example, "a b" becomes a%20b.
        return "identities/" + Uri.encode(provider) + "/" + Uri.encode(userId);
    }

    @Override
    protected boolean onResponse(int status, JsonObject reply) {
        if (status != 200) {
            return false;
        }
        guid = new ResourceFactory<>(CoreEntity.class, reply).get(0).getGuid();
        return true;
    }
}
