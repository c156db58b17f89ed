package ach.file;

/**
 * Keys of the registration settings that OkBox's registration box stores.
 */
public class ParamKeys
{
  public static final String SERIAL_KEY       = "SERIAL";
  public static final String LICENSEE_KEY     = "LICENSEE";
  public static final String ORGANIZATION_KEY = "ORGANIZATION";
}
