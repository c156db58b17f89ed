package ach;

/**
 * STAND-IN: the project holds no licence scheme, so this check behind OkBox's registration box
 * refuses every serial number. There is no valid key.
 */
public class LicenseCipher
{
  public static boolean isValidSerial(int serial)
  {
    return false;
  }
}
