package k;

/**
 * Declares an empty abstract class with no members at all.
 */
public abstract class f_2 {}
