package accessibility;

/**
 * Listener whose delegate holds the delegate it acts for.
 */
public class TouchExplorationListener {
    public Object delegate;
}
