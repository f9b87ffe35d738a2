package w;

/**
 * Listener whose i holds the delegate it acts for.
 */
public class g_2 {
    public Object i;
}
