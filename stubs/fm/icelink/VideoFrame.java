// Stand-in for the fm.icelink core class, which can't be had here.
package fm.icelink;

public class VideoFrame {
  private final VideoBuffer buffer;

  public VideoFrame(VideoBuffer buffer) {
    this.buffer = buffer;
  }

  public VideoBuffer getBuffer() {
    return buffer;
  }
}
