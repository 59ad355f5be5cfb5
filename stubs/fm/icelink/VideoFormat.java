// Stand-in for the fm.icelink core class, which can't be had here.
package fm.icelink;

public class VideoFormat {
  private static final VideoFormat rgb = new VideoFormat();

  public static VideoFormat getRgb() {
    return rgb;
  }
}
