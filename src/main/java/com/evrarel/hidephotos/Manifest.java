/*
 * Declares an empty nested permission class, so it holds no permission names.
 */
package com.evrarel.hidephotos;

public final class Manifest {
  public static final class permission {
  }
}
