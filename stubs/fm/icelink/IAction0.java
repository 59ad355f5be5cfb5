// Stand-in for the fm.icelink core class, which can't be had here.
package fm.icelink;

public interface IAction0 {
  void invoke();
}
