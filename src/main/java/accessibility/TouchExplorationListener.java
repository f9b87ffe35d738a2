package accessibility;

/**
 * Listener that acts for the delegate it holds.
 */
public class TouchExplorationListener {
    public Object delegate;
}
