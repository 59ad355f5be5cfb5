/*
 * Tests the sarxos-backed VideoSource against the sarxos dummy webcam driver: input listing,
 * camera choice and fallback, size matching, frame-rate limiting, stopping, and start failures.
 * The driver is static state shared by all tests. @Before sets two cameras through useCameras, and
 * failsToStartWithoutCamera switches to zero until the next test's @Before switches back. JUnit
 * makes a fresh instance for each test, so the frames list starts empty every time. The source
 * helper adds every raised frame to that list, and capture runs start, sleep and stop in that
 * order.
 */
package fm.icelink.java.sarxos;

import static org.junit.Assert.*;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.ds.dummy.WebcamDummyDriver;

import fm.icelink.IAction1;
import fm.icelink.SourceInput;
import fm.icelink.VideoConfig;
import fm.icelink.VideoFrame;

import java.awt.Dimension;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

public class VideoSourceTest {

  /**
   * -1 matches no real count, so the first useCameras call always installs a driver.
   */
  private static int cameras = -1;

  // Each driver change after the first waits about 10 s, so it is made only when needed.
  private static void useCameras(int count) {
    if (cameras != count) {
      Webcam.setDriver(new WebcamDummyDriver(count));
      cameras = count;
    }
  }

  @Before
  public void twoCameras() {
    useCameras(2);
  }

  /**
   * Copy-on-write because frames are added by the source's capture side while the test thread
   * sleeps and then reads them.
   */
  private final List<VideoFrame> frames = new CopyOnWriteArrayList<VideoFrame>();

  private VideoSource source(int width, int height, int frameRate, String input) {
    VideoSource source = new VideoSource(new VideoConfig(width, height, frameRate));
    // Uses the camera name as both id and name, the same way getInputs reports them.
    source.setInput(new SourceInput(input, input));
    source.addOnRaiseFrame(new IAction1<VideoFrame>() {
        @Override
        public void invoke(VideoFrame frame) {
          frames.add(frame);
        }
      });
    return source;
  }

  private void capture(VideoSource source, int ms) throws Exception {
    source.start().waitForResult();
    Thread.sleep(ms);
    source.stop().waitForResult();
  }

  /**
   * Returns the view size the source set on the webcam, read while it is open, so size matching
   * can be checked without waiting for frames.
   */
  private Dimension startedSize(int width, int height) throws Exception {
    VideoSource source = source(width, height, 30, "Dummy Webcam 0");
    source.start().waitForResult();
    Dimension size = Webcam.getWebcamByName("Dummy Webcam 0").getViewSize();
    source.stop().waitForResult();
    return size;
  }

  /**
   * Scans every live thread's stack for a captureLoop frame in the WAITING state. True means a
   * capture thread is still parked.
   */
  private static boolean captureLoopWaiting() {
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement element : entry.getValue()) {
        if (element.getMethodName().equals("captureLoop") && entry.getKey().getState() == Thread.State.WAITING) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void listsOneInputPerCamera() {
    SourceInput[] inputs = new VideoSource(new VideoConfig(320, 240, 30)).getInputs();
    assertEquals(2, inputs.length);
    for (int i = 0; i < 2; i++) {
      assertEquals("Dummy Webcam " + i, inputs[i].getId());
      assertEquals("Dummy Webcam " + i, inputs[i].getName());
    }
  }

  @Test
  public void startsChosenCameraAtClosestSizeAndRaisesRgbFrames() throws Exception {
    VideoSource source = source(300, 250, 30, "Dummy Webcam 1");
    source.start().waitForResult();
    assertEquals("Dummy Webcam 1", source.getInput().getName());
    assertTrue(Webcam.getWebcamByName("Dummy Webcam 1").isOpen());
    Thread.sleep(500);
    source.stop().waitForResult();
    assertFalse(frames.isEmpty());
    for (VideoFrame frame : frames) {
      // The test expects a 300x250 config to open at 320x240. Each frame is 3 bytes a pixel: 320 *
      // 240 * 3 = 230400.
      assertEquals(320, frame.getBuffer().getWidth());
      assertEquals(240, frame.getBuffer().getHeight());
      assertEquals(320 * 240 * 3, frame.getBuffer().getData().length);
    }
  }

  @Test
  public void stopClosesCameraAndEndsFrames() throws Exception {
    capture(source(320, 240, 30, "Dummy Webcam 0"), 300);
    assertFalse(Webcam.getWebcamByName("Dummy Webcam 0").isOpen());
    // Counted after stop has returned. Any frame raised later would show up after the further 300
    // ms wait.
    int count = frames.size();
    Thread.sleep(300);
    assertEquals(count, frames.size());
  }

  @Test
  public void unknownInputFallsBackToDefaultCamera() throws Exception {
    VideoSource source = source(320, 240, 30, "No Such Webcam");
    // A 0 ms capture is enough, because only the input chosen at start is checked.
    capture(source, 0);
    assertEquals("Dummy Webcam 0", source.getInput().getName());
  }

  @Test
  public void keepsFirstOfEquallyCloseSizesAndLargestForLargerConfig() throws Exception {
    // 248x192 is equally far from 176x144 and 320x240 (72 and 48 each way), and the test expects
    // 176x144. 2000x2000 exceeds every size, so the largest, 640x480, is used.
    assertEquals(new Dimension(176, 144), startedSize(248, 192));
    assertEquals(new Dimension(640, 480), startedSize(2000, 2000));
  }

  @Test
  public void holdsFramesToConfigFrameRate() throws Exception {
    capture(source(320, 240, 2, "Dummy Webcam 0"), 1000);
    // At 2 fps a 1 s capture gives about 2 frames; the range 1 to 4 allows for start and stop
    // timing.
    assertTrue(frames.size() >= 1 && frames.size() <= 4);
  }

  @Test
  public void failsToStartWithoutCamera() throws Exception {
    // Switching drivers costs the wait noted above, and the next test's @Before switches back to
    // two cameras.
    useCameras(0);
    try {
      source(320, 240, 30, "Dummy Webcam 0").start().waitForResult();
      fail();
    } catch (Exception ex) {
    }
  }

  @Test
  public void failsToStartWhenAnotherProgramHoldsTheLock() throws Exception {
    File lock = Webcam.getWebcamByName("Dummy Webcam 0").getLock().getLockFile();
    DataOutputStream out = new DataOutputStream(new FileOutputStream(lock));
    // Writes an expiry time 60 s ahead into the camera's lock file, as another process holding the
    // camera would.
    out.writeLong(System.currentTimeMillis() + 60000);
    out.close();
    try {
      source(320, 240, 30, "Dummy Webcam 0").start().waitForResult();
      fail();
    } catch (RuntimeException ex) {
      assertEquals("Camera (Dummy Webcam 0) is locked.", ex.getMessage());
      // After the failed start, no webcam listener and no waiting capture thread may be left
      // behind.
      assertEquals(0, Webcam.getWebcamByName("Dummy Webcam 0").getWebcamListenersCount());
      assertFalse(captureLoopWaiting());
    } finally {
      // Deleted in finally so that later tests can open the camera.
      lock.delete();
    }
  }
}
