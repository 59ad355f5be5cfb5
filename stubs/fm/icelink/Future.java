// Stand-in for the fm.icelink core class, which can't be had here.
package fm.icelink;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class Future<T> {
  protected final CompletableFuture<T> result = new CompletableFuture<T>();

  // Blocks until resolved, then returns the result or throws the error.
  public T waitForResult() throws Exception {
    try {
      return result.get();
    } catch (ExecutionException ex) {
      throw (Exception) ex.getCause();
    }
  }
}
