// Stand-in for the fm.icelink core class, which can't be had here.
package fm.icelink;

public class VideoConfig {
  private final int width;
  private final int height;
  private final int frameRate;

  public VideoConfig(int width, int height, int frameRate) {
    this.width = width;
    this.height = height;
    this.frameRate = frameRate;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getFrameRate() {
    return frameRate;
  }
}
