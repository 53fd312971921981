/*
 * Reads either a byte stream through a ChartCursor or an additive lagged generator over an int
 * seed table, chosen by constructor. The fields limit and offset change meaning with the mode: in
 * stream mode limit is the byte length and offset the read position, while in seed mode both are
 * lag indices into the table. Multi-byte reads are little-endian and are built from value().
 */
package app.route;

import java.util.Locale;

import app.chart.Valued;
import license.ChartCursor;
import license.ChartSource;

public final class ByteStreamReader implements Valued {
   public final Object source;
   public int limit;
   public int offset;

   /**
    * Seed mode: the first argument becomes limit and the second offset, the two lag positions; a
    * null seed becomes an empty table.
    */
   public ByteStreamReader(int index, int len, int[] seed) {
      this.limit = index;
      this.offset = len;
      this.source = seed == null ? new int[0] : seed;
   }

   /**
    * Stream mode: offset starts at zero and limit is the byte count that seek checks against.
    */
   public ByteStreamReader(ChartSource source, int len) {
      this.limit = len;
      this.source = new ChartCursor(source, "PC 22A8240 stream");
   }

   @Override
   public int value() {
      int value = ((ChartCursor)this.source).readUnsignedByte();
      ++this.offset;
      return value;
   }

   // Additive lagged generator over the seed table; both indices wrap back to 1.
   public int nextMixedValue() {
      int[] seed = (int[])this.source;
      // The sum is written back into the table before the signed shift, so seed 6 and 4 stores 10
      // and returns 5.
      int value = (seed[this.limit] += seed[this.offset]) >> 1;
      ++this.limit;
      ++this.offset;
      if (this.limit >= seed.length) {
         this.limit = 1;
      }

      if (this.offset >= seed.length) {
         this.offset = 1;
      }

      return value;
   }

   public int readShort() {
      int a = this.value();
      int b = this.value();
      // Low byte first: bytes 0x34 then 0x12 give 0x1234.
      return a | b << 8;
   }

   public int readInt() {
      int a = this.value();
      int b = this.value();
      int c = this.value();
      int d = this.value();
      return a | b << 8 | c << 16 | d << 24;
   }

   public void seek(int offset) {
      int len = this.limit;
      // Seeking to exactly limit is allowed, which positions at the end; offset is updated too so
      // value() keeps counting from there.
      if (offset < 0 || offset > len) {
         throw new IllegalStateException(String.format(
                 Locale.US,
                 "PC 22A8240 stream seek outside source: target=%d bytes=%d",
                 offset,
                 len));
      }
      this.offset = offset;
      ((ChartCursor)this.source).seek(offset);
   }
}
