/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.caltedor.proprete29services;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.caltedor.proprete29services.permission.C2D_MESSAGE";
  }
}
