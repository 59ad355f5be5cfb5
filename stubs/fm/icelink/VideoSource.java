// Stand-in for the fm.icelink core class, which can't be had here.
package fm.icelink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class VideoSource {
  private final VideoFormat outputFormat;
  private volatile SourceInput input;
  private final List<IAction1<VideoFrame>> onRaiseFrame = new CopyOnWriteArrayList<IAction1<VideoFrame>>();

  public VideoSource(VideoFormat outputFormat) {
    this.outputFormat = outputFormat;
  }

  public SourceInput getInput() {
    return input;
  }

  public void setInput(SourceInput input) {
    this.input = input;
  }

  public void addOnRaiseFrame(IAction1<VideoFrame> handler) {
    onRaiseFrame.add(handler);
  }

  protected void raiseFrame(VideoFrame frame) {
    for (IAction1<VideoFrame> handler : onRaiseFrame) {
      handler.invoke(frame);
    }
  }

  public Future<Object> start() {
    return doStart();
  }

  public Future<Object> stop() {
    return doStop();
  }

  protected abstract Future<Object> doStart();

  protected abstract Future<Object> doStop();
}
