package com.norvivio.template;

public final class Manifest {
  public static final class permission {
    /**
     * Permission string is the application id followed by .permission.C2D_MESSAGE.
     */
    public static final String C2D_MESSAGE = "com.duks.suho.permission.C2D_MESSAGE";
  }
}
