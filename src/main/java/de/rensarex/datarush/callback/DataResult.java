package de.rensarex.datarush.callback;

/**
 * Result interface.
 *
 */
public interface DataResult { }
