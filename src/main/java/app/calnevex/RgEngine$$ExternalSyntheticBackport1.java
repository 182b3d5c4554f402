/*
 * Declares an empty public final class that holds no state and does nothing.
 */
package app.calnevex;

public final class RgEngine$$ExternalSyntheticBackport1 {}
