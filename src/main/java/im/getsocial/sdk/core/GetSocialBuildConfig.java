/*
 * Holds the API and chat version strings; the private constructor prevents instances.
 */
package im.getsocial.sdk.core;

public final class GetSocialBuildConfig {
    public static final String API_VERSION = "1";
    public static final String CHAT_VERSION = "1";

    private GetSocialBuildConfig() {
    }
}
