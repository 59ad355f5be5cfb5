// Stand-in for the fm.icelink core class, which can't be had here: RGB, 3 bytes a pixel.
package fm.icelink;

public class VideoBuffer {
  private final int width;
  private final int height;
  private final byte[] data;

  public VideoBuffer(int width, int height, byte[] data) {
    this.width = width;
    this.height = height;
    this.data = data;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public byte[] getData() {
    return data;
  }
}
