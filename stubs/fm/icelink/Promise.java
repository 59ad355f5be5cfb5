// Stand-in for the fm.icelink core class, which can't be had here.
package fm.icelink;

public class Promise<T> extends Future<T> {
  public void resolve(T value) {
    result.complete(value);
  }

  public void reject(Exception ex) {
    result.completeExceptionally(ex);
  }
}
