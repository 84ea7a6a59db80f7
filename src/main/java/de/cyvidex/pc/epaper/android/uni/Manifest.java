/*
 * Holds the app's messaging permission name, prefixed with its package so it is unique to this
 * app.
 */
package de.cyvidex.pc.epaper.android.uni;

public final class Manifest {
  public static final class permission {
    /**
     * Permission required to receive messages
     */
    public static final String C2D_MESSAGE = "de.cyvidex.pc.epaper.android.uni.permission.C2D_MESSAGE";
  }
}
