/*
 * Declares this package's custom C2D_MESSAGE permission name as a constant.
 */
package com.dormelio.gema;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.dormelio.gema.permission.C2D_MESSAGE";
  }
}
