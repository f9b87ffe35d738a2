/*
 * Empty callback interface with no methods, used only as a type.
 */
package api;

/**
 * Declares no methods, so any class can implement it freely.
 */
public interface ApiCallback {}
