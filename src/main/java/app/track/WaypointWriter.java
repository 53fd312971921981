/*
 * Streams the journal's waypoints into GPX wpt elements, keeping only those whose lastUpdated
 * falls on the same day as minTime.
 */
package app.track;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

/** Writes waypoints updated on one calendar day to a GPX document. */
public final class WaypointWriter implements GpxSection{
  public final NavigationJournal source;
  public final long minTime;
  public WaypointWriter(NavigationJournal source,long min){
    this.source=source;
    minTime=min;
  }
  @Override
  public final void writeTo(BufferedWriter w)throws IOException{
    // Locale.US keeps a dot as the decimal separator; coordinates get eight decimals, and name and
    // description are XML-escaped.
    for(Waypoint p:Collections.unmodifiableList(source.waypoints))
      if(NavigationJournal.isSameDay(p.lastUpdated,minTime))
        w.write(String.format(Locale.US,
            "  <wpt lat=\"%.8f\" lon=\"%.8f\"><time>%s</time><name>%s</name><sym>%s</sym></wpt>\n",
            p.position.lat,p.position.lng,NavigationStore.formatTimestamp(p.lastUpdated),NavigationStore.escapeXml(p.name),NavigationStore.escapeXml(p.description)));
  }
}
