/*
 * Big-endian reader over the byte range from start up to an absolute end offset of a ChartSource.
 * readByte refills a 64 KiB buffer on demand, and the int, long and double readers are all built
 * from it. It never reads past end.
 */
package app.route;

import java.io.IOException;

import license.ChartSource;

public final class NavigationIndexReader {
   public final ChartSource source;
   public final long end;
   public long position;
   public final byte[] buffer = new byte[65536];
   public int bufferLimit;
   public int bufferPos;

   public NavigationIndexReader(ChartSource source, long start, long length) throws IOException {
      // The third argument is an end offset, not a count: it must lie between start and the source
      // length.
      if (source == null || start < 0L || length < start || length > source.length()) {
         throw new IOException("Invalid navigation source range");
      }
      this.source = source;
      this.position = start;
      this.end = length;
   }

   public final double readDouble() throws IOException {
      return Double.longBitsToDouble(this.readLong());
   }

   public final int readInt() throws IOException {
      // Each call returns 0 to 255, so the first byte read lands in the top eight bits.
      return this.readByte() << 24 | this.readByte() << 16 | this.readByte() << 8 | this.readByte();
   }

   public final long readLong() throws IOException {
      // Masking keeps a negative int from sign-extending, so low 0xFFFFFFFF stays 32 bits and does
      // not overwrite the high half.
      long high = (long) this.readInt() & 0xFFFFFFFFL;
      long low = (long) this.readInt() & 0xFFFFFFFFL;
      return high << 32 | low;
   }

   public final int readByte() throws IOException {
      if (this.bufferPos >= this.bufferLimit) {
         if (this.position >= this.end) {
            throw new IOException("Unexpected end of navigation index");
         }
         // Refills with the smaller of the buffer size and the bytes left before end.
         int count = (int) Math.min(this.buffer.length, this.end - this.position);
         this.source.readFully(this.position, this.buffer, 0, count);
         this.position += count;
         this.bufferPos = 0;
         this.bufferLimit = count;
      }
      return this.buffer[this.bufferPos++] & 0xFF;
   }
}
