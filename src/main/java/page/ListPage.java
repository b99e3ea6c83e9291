package page;

/**
 * A list page of the anti-addiction host interface; the heartbeat sends none yet.
 */
public class ListPage {
}
