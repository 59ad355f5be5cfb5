// Stand-in for the fm.icelink core class, which can't be had here: daemon threads.
package fm.icelink;

public class ManagedThread {
  private final Thread thread;

  public ManagedThread(final IAction1<ManagedThread> loop) {
    final ManagedThread self = this;
    thread = new Thread(new Runnable() {
        public void run() {
          loop.invoke(self);
        }
      });
    thread.setDaemon(true);
  }

  public void start() {
    thread.start();
  }

  public static void dispatch(final IAction0 action) {
    new ManagedThread(new IAction1<ManagedThread>() {
        public void invoke(ManagedThread thread) {
          action.invoke();
        }
      }).start();
  }

  public static void sleep(int ms) throws InterruptedException {
    Thread.sleep(ms);
  }
}
