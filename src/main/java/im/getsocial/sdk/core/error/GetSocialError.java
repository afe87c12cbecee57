package im.getsocial.sdk.core.error;

/**
 * An error handed to a failure callback.
 */
public class GetSocialError {
    private final ErrorManager.Error error;

    public GetSocialError(ErrorManager.Error error) {
        this.error = error;
    }

    public ErrorManager.Error getError() {
        return error;
    }
}
