/*
 * The caller fills target and comment before execution. onResponse sets contentNotApproved from
 * the reply's error_code, and only status 200 or 201 counts as success.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * Posts a comment on the target activity as the session user. contentNotApproved is set when the
 * server refuses the text.
 */
public class Discuss extends OperationBase {
    public String target;
    public String comment;
    public boolean contentNotApproved;

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected String getPath() {
        return "activities/" + target + "/comments";
    }

    @Override
    protected JsonObject getBody() {
        JsonObject body = new JsonObject();
        body.addProperty("comment", comment);
        return body;
    }

    @Override
    protected boolean onResponse(int status, JsonObject reply) {
        // Checked whatever the status, so a refused comment gives a failure with the flag set. A
        // missing reply clears the flag, so a value from an earlier run never remains.
        contentNotApproved = reply != null && "content_not_approved".equals(GsonHelper.asString(reply.get("error_code"), null));
        return status == 200 || status == 201;
    }
}
