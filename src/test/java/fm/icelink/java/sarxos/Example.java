/*
 * Runs a sarxos-backed video source against two dummy cameras. It lists the inputs, selects the
 * second one, and prints each raised frame's size for about half a second before stopping.
 */
package fm.icelink.java.sarxos;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.ds.dummy.WebcamDummyDriver;

import fm.icelink.IAction1;
import fm.icelink.SourceInput;
import fm.icelink.VideoConfig;
import fm.icelink.VideoFrame;

/**
 * Captures a few frames from the second of two dummy cameras.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // Set first so that getInputs below lists the two dummy devices.
    Webcam.setDriver(new WebcamDummyDriver(2));
    VideoSource source = new VideoSource(new VideoConfig(300, 250, 10));
    System.out.println(source.getLabel());
    SourceInput[] inputs = source.getInputs();
    for (SourceInput input : inputs) {
      System.out.println("Input: " + input.getName());
    }
    // Index 1 is the second camera; with fewer than two inputs this throws
    // ArrayIndexOutOfBoundsException.
    source.setInput(inputs[1]);
    source.addOnRaiseFrame(new IAction1<VideoFrame>() {
        @Override
        public void invoke(VideoFrame frame) {
          System.out.println("Frame: " + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight() + ", " + frame.getBuffer().getData().length + " bytes");
        }
      });
    // waitForResult blocks until start completes and rethrows any failure, so the sleep below is
    // time spent capturing.
    source.start().waitForResult();
    Thread.sleep(500);
    source.stop().waitForResult();
    // Read after stop because the source can replace an unknown input with the camera it actually
    // opened.
    System.out.println("Captured: " + source.getInput().getName());
  }
}
