// Stand-in for the fm.icelink core class, which can't be had here.
package fm.icelink.java;

import fm.icelink.VideoBuffer;

import java.awt.image.BufferedImage;

public class ImageUtility {
  // Copies the image's pixels into an RGB buffer, 3 bytes a pixel.
  public static VideoBuffer bufferedImageToBuffer(BufferedImage image) {
    int width = image.getWidth();
    int height = image.getHeight();
    int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
    byte[] data = new byte[pixels.length * 3];
    for (int i = 0; i < pixels.length; i++) {
      data[i * 3] = (byte) (pixels[i] >> 16);
      data[i * 3 + 1] = (byte) (pixels[i] >> 8);
      data[i * 3 + 2] = (byte) pixels[i];
    }
    return new VideoBuffer(width, height, data);
  }
}
