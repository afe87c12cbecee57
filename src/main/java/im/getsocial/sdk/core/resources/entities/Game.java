package im.getsocial.sdk.core.resources.entities;

/**
 * The game (the app itself) as an entity, for instance as the owner of an activity it posted.
 */
public class Game extends CoreEntity {
}
