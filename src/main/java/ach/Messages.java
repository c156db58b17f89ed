/*
 * Holds the box texts as public static fields that are not final, so code can reassign any of them
 * at run time, for example to another language. A box shows whatever value the field has when it
 * reads it.
 */
package ach;

/**
 * Labels of the message, question and registration boxes.
 */
public class Messages
{
  public static String cancelLabel           = "Cancel";
  public static String yourJavaVmLabel       = "Your Java VM";
  public static String registerLabel         = "Register";
  public static String serialNumberLabel     = "Serial number";
  public static String licenseeLabel         = "Licensee";
  public static String organizationLabel     = "Organization";
  public static String testSoftwareInfoTitle = "Test version";
  public static String separatorLine         = "----------------------------------------";
  public static String poweredByText         = "Powered by the ach image viewer";
  /**
   * This text and the next are worded to follow a field's label, as in "Serial number is invalid".
   */
  public static String invalidLabel          = "is invalid";
  public static String mustNotBeEmptyMessage = "must not be empty";
  public static String javaVmProducerLabel   = "Java VM vendor";
  public static String yesLabel              = "Yes";
  public static String noLabel               = "No";
}
