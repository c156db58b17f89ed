package ach;

import java.awt.Frame;

/**
 * Owner frame that is only there while a box waits for an answer; the box disposes it on closing.
 */
public class WaitFrame extends Frame
{
}
