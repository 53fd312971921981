/*
 * Mutable descriptor in which a null key becomes empty, a null or empty name becomes '-', and
 * items, detail and note start empty.
 */
package app.chart.cache;

import java.util.ArrayList;

public final class ChartDescriptor {
    public final String key, name; public final ArrayList items=new ArrayList(); public String detail="",note="";
    public ChartDescriptor(String key,String name){this.key=key==null?"":key;this.name=name==null||name.length()==0?"-":name;}
}
