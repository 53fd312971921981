/*
 * Integer bounding box with a point count and a kind code. empty() and the one-argument
 * constructor build a box without bounds, which describes as '-'. Otherwise describe prints
 * 'minX,minY..maxX,maxY points=N'; both switch branches format the same, so kind never changes the
 * text.
 */
package app.chart.cache;

import java.util.Locale;

public final class CoverageBounds {
    public final int minX, minY, maxX, maxY, pointCount;
    public final boolean hasBounds;
    public final int kind;
    public static CoverageBounds empty(){ return new CoverageBounds(1); }
    public CoverageBounds(int kind){ this.kind=kind; hasBounds=false; minX=minY=maxX=maxY=pointCount=0; }
    public CoverageBounds(int minX,int minY,int maxX,int maxY,int pointCount,int kind){
        this.kind=kind;
        hasBounds=true;
        this.minX=minX;
        this.minY=minY;
        this.maxX=maxX;
        this.maxY=maxY;
        this.pointCount=pointCount;
    }
    public final String describe(){ switch(kind){ case 0:return!hasBounds?"-":String.format(Locale.US,"%d,%d..%d,%d points=%d",minX,minY,maxX,maxY,pointCount); default:return!hasBounds?"-":String.format(Locale.US,"%d,%d..%d,%d points=%d",minX,minY,maxX,maxY,pointCount); } }
}
