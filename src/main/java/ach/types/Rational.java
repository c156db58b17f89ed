package ach.types;

/**
 * A fraction, as TIFF stores resolutions.
 */
public class Rational
{
  public int numerator, denominator;

  public Rational(int numerator, int denominator)
  {
    this.numerator = numerator;
    this.denominator = denominator;
  }
}
