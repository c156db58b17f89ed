package com.ms.security;

/**
 * STAND-IN for the Microsoft browser VM's security API that TiffyApplet.CheckSecurity calls. No such
 * browser runs here; the permission is only a marker.
 */
public class PermissionID
{
  public static final PermissionID SYSTEM = new PermissionID();
}
