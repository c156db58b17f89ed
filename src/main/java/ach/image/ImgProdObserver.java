package ach.image;

import java.awt.image.ImageProducer;

/**
 * Told by ImageInfo when the producer of an image is ready, or why it is not.
 */
public interface ImgProdObserver
{
  void imageProducerUpdate(ImageProducer imgSrc, String errorMsg, ImageInfo imgInfo);
}
