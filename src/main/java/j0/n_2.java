/*
 * Declares an abstract subclass of k.f_2 that adds no fields or methods.
 */
package j0;

public abstract class n_2 extends k.f_2 {}
