/*
 * Sends the referrer, if one was set, along with the advertising id and the limit-ad-tracking flag
 * when they can be had. Only status 200 or 201 counts as success, and the reply body is ignored.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.gms.AdvertisingIdClient;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * Reports this install with its referrer and, once fetched, the device's advertising id.
 */
public class TrackInstall extends OperationBase {
    public String referrer;

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected String getPath() {
        return "installs";
    }

    @Override
    protected JsonObject getBody() {
        JsonObject body = new JsonObject();
        GsonHelper.putOptProperty(body, "referrer", referrer);
        // Fetched inside getBody, which perform calls on the worker thread. When no info is
        // available the body carries only the referrer.
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo();
        if (info != null) {
            body.addProperty("advertising_id", info.getId());
            body.addProperty("limit_ad_tracking", info.isLimitAdTrackingEnabled());
        }
        return body;
    }

    @Override
    protected boolean onResponse(int status, JsonObject reply) {
        return status == 200 || status == 201;
    }
}
