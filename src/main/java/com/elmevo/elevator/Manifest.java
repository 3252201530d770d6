/*
 * Holds the name of the app's custom JPush message permission.
 */
package com.elmevo.elevator;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.elmevo.elevator.permission.JPUSH_MESSAGE";
  }
}
