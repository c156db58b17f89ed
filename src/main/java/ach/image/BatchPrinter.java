package ach.image;

/**
 * Prints the pages of a page selection ("ALL", "1,3-5") into one print job.
 */
public interface BatchPrinter
{
  void batchPrint(Object printJob, int preferredResolution, String pageSelection);
}
