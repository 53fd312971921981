package app.track;

import java.io.BufferedWriter;
import java.io.IOException;

/** One streamable section of a GPX document. */
public interface GpxSection{
  /**
   * Writes this section's markup into w; IOException goes to the caller.
   */
  void writeTo(BufferedWriter w)throws IOException;
}
