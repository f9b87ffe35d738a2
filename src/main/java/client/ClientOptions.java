/*
 * Options class with no fields or methods, an empty type.
 */
package client;

public class ClientOptions {}
