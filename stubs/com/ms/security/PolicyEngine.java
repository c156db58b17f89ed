package com.ms.security;

/**
 * STAND-IN for the Microsoft browser VM's security API. Outside that browser there is no policy to
 * ask, so an asserted permission is simply granted.
 */
public class PolicyEngine
{
  public static void assertPermission(PermissionID pid)
  {
  }
}
