// Stand-in for the fm.icelink core class, which can't be had here.
package fm.icelink;

public class SourceInput {
  private final String id;
  private final String name;

  public SourceInput(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
