/*
 * Supplies a summary line for a map-type setting, picking one of two fixed texts by the offline
 * flag set at construction.
 */
package app.actions;

import ru.lordevio.navigation.MainActivity;

public final class MapTypeLabel implements LabelProvider {
  
  public final boolean offline;

  public MapTypeLabel(boolean offline) {
    this.offline = offline;
  }

  @Override
  public final String getSummary() {
    if (offline) return "Встроенная бесплатная карта";
    return "Резерв при отсутствии действующей лицензии";
  }
}
