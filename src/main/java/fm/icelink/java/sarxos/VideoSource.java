/*
 * Captures webcam images through the Sarxos library and raises them as RGB video frames. Starting
 * runs on a dispatched thread: it picks the camera whose name matches the selected input (else the
 * default), sets the view size nearest the configured width and height, registers itself as the
 * camera's listener, starts a capture thread, and then opens the camera. The listener callback
 * drops images that come faster than the configured frame rate and hands the newest one to the
 * capture thread through a shared lock and slot. Stopping detaches the listener, ends the capture
 * loop and then closes the camera.
 */
package fm.icelink.java.sarxos;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamEvent;
import com.github.sarxos.webcam.WebcamListener;
import com.github.sarxos.webcam.WebcamPanel;

import fm.icelink.Future;
import fm.icelink.IAction0;
import fm.icelink.IAction1;
import fm.icelink.Log;
import fm.icelink.ManagedThread;
import fm.icelink.Promise;
import fm.icelink.SourceInput;
import fm.icelink.VideoBuffer;
import fm.icelink.VideoConfig;
import fm.icelink.VideoFormat;
import fm.icelink.VideoFrame;
import fm.icelink.java.ImageUtility;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an IceLink video source for the Sarxos webcam library.
 */
public class VideoSource extends fm.icelink.VideoSource implements WebcamListener {

  private VideoConfig config;

  public VideoConfig getConfig() {
    return config;
  }

  /**
   * Uses each webcam's name as both the input id and the display name, which doStart later matches
   * against.
   */
  public SourceInput[] getInputs() {
    List<SourceInput> inputs = new ArrayList<SourceInput>();
    for (Webcam webcam : Webcam.getWebcams()) {
      inputs.add(new SourceInput(webcam.getName(), webcam.getName()));
    }
    return inputs.toArray(new SourceInput[inputs.size()]);
  }

  public String getLabel() {
    return "Sarxos Webcam Source";
  }

  public VideoSource(VideoConfig config) {
    // Declares RGB as the format of the frames this source raises.
    super(VideoFormat.getRgb());
    this.config = config;
  }

  private Webcam webcam = null;

  private WebcamPanel panel = null;

  /**
   * Cleared to ask the capture loop to exit; volatile so the capture thread sees the change.
   */
  private volatile boolean isCapturing;

  /**
   * Set by the capture loop once it has exited; both stop paths poll it.
   */
  private volatile boolean isStopped;

  protected Future<Object> doStart() {
    final Promise<Object> promise = new Promise<Object>();
    final VideoSource self = this;
    ManagedThread.dispatch(new IAction0() {
        @Override
        public void invoke() {
          try {
            webcam = null;

            // If several cameras match the input id, the last one wins; with no match the default
            // camera is used.
            SourceInput input = getInput();
            if (input != null) {
              for (Webcam wc : Webcam.getWebcams()) {
                if (input.getId().equals(wc.getName())) {
                  webcam = wc;
                }
              }
            }
            if (webcam == null) {
              webcam = Webcam.getDefault();
            }

            // Records the camera actually chosen, which may differ from the requested input.
            setInput(new SourceInput(webcam.getName(), webcam.getName()));

            Dimension closestSize = null;
            int closestSizeDistance = -1;
            // Picks the supported size with the smallest width-plus-height difference, and ties
            // keep the earlier size. For a requested 640x480, 320x240 scores 560 and 640x480
            // scores 0, so 640x480 is chosen.
            for (Dimension size : webcam.getViewSizes()) {
              int sizeDistance = self.getSizeDistance(config.getWidth(), config.getHeight(), size.width, size.height);
              if (closestSize == null || sizeDistance < closestSizeDistance) {
                closestSize = size;
                closestSizeDistance = sizeDistance;
              }
            }
            if (closestSize != null) {
              webcam.setViewSize(closestSize);
              Log.info("Video capture: " + closestSize.width + "x" + closestSize.height + ", " + config.getFrameRate() + " fps");
            } else {
              Log.info("Video capture: " + config.getFrameRate() + " fps");
            }
            // Registered before the camera opens so that the first images reach
            // webcamImageObtained.
            webcam.addWebcamListener(self);

            // Both flags are set before the thread starts so that captureLoop does not exit at
            // once.
            isCapturing = true;
            isStopped = false;
            ManagedThread thread = new ManagedThread(new IAction1<ManagedThread>() {
                @Override
                public void invoke(ManagedThread thread) {
                  captureLoop(thread);
                }
              });
            thread.start();

            Log.debug("Checking if camera (" + getInput().getName() + ") is open.");
            // Any prior session is closed. The lock is then polled up to 10 times, 100 ms apart
            // (about one second), before start fails with an exception.
            if (webcam.isOpen()) {
              Log.debug("Closing camera (" + getInput().getName() + ").");
              webcam.close();
            }

            for (int i = 0; i < 10; i++) {

              Log.debug("Checking if camera (" + getInput().getName() + ") is locked.");
              if (webcam.getLock().isLocked()) {
                Log.debug(String.format("Waiting for camera (" + getInput().getName() + ") to be released (attempt #%d).", i + 1));
                try {
                  Thread.sleep(100);
                } catch (Exception ex) {
                }
              } else {
                break;
              }
            }
            if (webcam.getLock().isLocked()) {
              throw new RuntimeException("Camera (" + getInput().getName() + ") is locked.");
            }

            Log.debug("Opening camera.");
            // The promise resolves only after this open call returns.
            webcam.open(true);
            Log.debug("Camera is ready.");

            promise.resolve(null);
          } catch (Exception ex) {
            Log.error("Error starting VideoSource.", ex);
            if (isCapturing) {
              // The listener and capture loop are already up: detach and end them as doStop does.
              webcam.removeWebcamListener(self);
              isCapturing = false;
              while (!isStopped) {
                synchronized (threadLock) {
                  threadLock.notify();
                }
                try {
                  ManagedThread.sleep(10);
                } catch (Exception sleepEx) {
                }
              }
            }
            promise.reject(ex);
          }
        }
      });
    return promise;
  }

  /**
   * Manhattan distance between two sizes, used here to rank candidate view sizes.
   */
  private int getSizeDistance(int width1, int height1, int width2, int height2) {
    return Math.abs(width1 - width2) + Math.abs(height1 - height2);
  }

  protected Future<Object> doStop() {
    final Promise<Object> promise = new Promise<Object>();
    final VideoSource self = this;
    ManagedThread.dispatch(new IAction0() {
        @Override
        public void invoke() {
          try {
            webcam.removeWebcamListener(self);
            
            isCapturing = false;
            // Notify is repeated every 10 ms until the loop reports it has stopped, because a
            // single notify could arrive before the loop is waiting and be lost.
            while (!isStopped) {
              synchronized (threadLock) {
                threadLock.notify();
              }
              try {
                ManagedThread.sleep(10);
              } catch (Exception ex) {
              }
            }

            if (panel != null) {
              panel.stop();
              panel = null;
            }

            // Closed only after the capture loop has exited.
            if (webcam != null) {
              webcam.close();
              webcam = null;
            }

            promise.resolve(null);
          } catch (Exception ex) {
            promise.reject(ex);
          }
        }
      });
    return promise;
  }

  /**
   * Guards threadData and carries the wait/notify handoff between the listener and the capture
   * thread.
   */
  private Object threadLock = new Object();

  /**
   * Holds at most one pending image. A newer image overwrites one not yet taken, so slow
   * conversion drops frames instead of queueing them.
   */
  private BufferedImage threadData = null;

  @Override
  public void webcamOpen(WebcamEvent e) {
  }

  @Override
  public void webcamClosed(WebcamEvent e) {
  }

  @Override
  public void webcamDisposed(WebcamEvent e) {
  }

  private long lastTimestamp;

  @Override
  public void webcamImageObtained(WebcamEvent e) {

    // Skip images that arrive faster than the configured frame rate.
    float desiredFrameDurationInNanos = (1000f / config.getFrameRate()) * 1000000;
    // At 30 fps the minimum gap is 1000/30 ms, about 33,333,333 ns; an image that arrives sooner
    // is dropped.
    long timestamp = System.nanoTime();
    if (lastTimestamp != -1 && (timestamp - lastTimestamp) < desiredFrameDurationInNanos) {
      return;
    }
    lastTimestamp = timestamp;

    synchronized (threadLock) {
      threadData = e.getImage();
      threadLock.notify();
    }
  }

  private void captureLoop(ManagedThread thread) {

    BufferedImage data = null;

    // Each image is raised at the top of the next iteration, so an image taken on the final
    // wake-up is not raised.
    while(isCapturing) {

      if (data != null) {
        try {
          // A conversion or raise failure is logged, and the loop keeps running.
          VideoBuffer buffer = ImageUtility.bufferedImageToBuffer(data);
          raiseFrame(new VideoFrame(buffer));
        } catch (Exception ex) {
          Log.error("Could not raise frame from VideoSource.", ex);
        }
      }

      synchronized (threadLock) {
        // Waits only when no image is pending. A stop notify wakes it with threadData still null,
        // so data becomes null and the loop re-checks isCapturing.
        if (threadData == null) {
          try {
            threadLock.wait();
          } catch (Exception ex) {
          }
        }
        data = threadData;
        threadData = null;
      }
    }

    isStopped = true;
  }
}
