package ach.vectorGraphics;

/**
 * Stores the annotations of the current image (ImagePanel asks for a file name).
 */
public interface AnnotationSaver
{
  void saveAnnotations();
}
