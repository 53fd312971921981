/*
 * Composite key built from zoom, four bounds, layer, style, flags, timestamp and variant. equals
 * compares all ten fields, and hashCode returns a hash computed once in the constructor.
 */
package app.chart.cache;

/** Value key whose hash is computed once at construction. */
public final class CacheKey {
    public final int zoom, west, north, east, south, layer, style, flags, variant;
    public final long timestamp; public final int hash;
    public CacheKey(int z,int w,int n,int e,int s,int l,int st,int f,long t,int v){
        zoom=z; west=w; north=n; east=e; south=s; layer=l; style=st; flags=f; timestamp=t; variant=v;
        // Fields are folded through ContextCache.mix from a fixed 64-bit seed in a fixed order,
        // with a constant 0 mixed in between west and north. The result is folded to an int by
        // XORing its high and low halves, and reordering the steps changes every hash.
        long h=ContextCache.mix(0xCBF29CE484222325L,z); h=ContextCache.mix(h,w); h=ContextCache.mix(h,0); h=ContextCache.mix(h,n); h=ContextCache.mix(h,e); h=ContextCache.mix(h,s); h=ContextCache.mix(h,l); h=ContextCache.mix(h,st); h=ContextCache.mix(h,f); h=ContextCache.mix(h,t); h=ContextCache.mix(h,v); hash=(int)(h^(h>>>32));
    }
    @Override
    public final boolean equals(Object raw){ if(this==raw)return true; if(!(raw instanceof CacheKey))return false; CacheKey k=(CacheKey)raw; return zoom==k.zoom&&west==k.west&&north==k.north&&east==k.east&&south==k.south&&layer==k.layer&&style==k.style&&flags==k.flags&&timestamp==k.timestamp&&variant==k.variant; }
    @Override
    public final int hashCode(){ return hash; }
}
