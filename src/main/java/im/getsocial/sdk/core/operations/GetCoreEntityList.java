/*
 * Set guid and type before execution. The type picks the endpoint, and on status 200 the parsed
 * list is stored in entities.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.CoreEntity;

import java.util.List;

/**
 * Fetches a list of entities: the users a user follows, or the users who like an activity.
 */
public class GetCoreEntityList extends OperationBase {
    public enum EntityListType {
        FOLLOWING,
        LIKERS
    }

    public String guid;
    public EntityListType type;
    public List<CoreEntity> entities;

    @Override
    protected String getPath() {
        // Any type other than LIKERS, including null, asks for the following list. With guid "a1"
        // and LIKERS the path is activities/a1/likers.
        return type == EntityListType.LIKERS ? "activities/" + guid + "/likers" : "users/" + guid + "/following";
    }

    @Override
    protected boolean onResponse(int status, JsonObject reply) {
        if (status != 200) {
            return false;
        }
        // Each entry is parsed as a plain CoreEntity, not as an InternalUser or Game.
        entities = new ResourceFactory<>(CoreEntity.class, reply).getAll();
        return true;
    }
}
