package page;

/**
 * An option page of the anti-addiction host interface; the heartbeat sends none yet.
 */
public class OptionPage {
}
