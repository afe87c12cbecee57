package im.getsocial.sdk.core.resources.entities;

/**
 * The app (game) the session signed in to.
 */
public class AuthGame extends CoreEntity {
}
