package netscape.security;

/**
 * STAND-IN for the Netscape browser's privilege API that TiffyApplet.CheckSecurity calls. Outside
 * that browser there is no privilege to ask for, so every request is granted.
 */
public class PrivilegeManager
{
  public static void enablePrivilege(String privilege)
  {
  }
}
