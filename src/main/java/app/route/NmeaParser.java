/*
 * Splits a received byte buffer into lines ending in CR or LF, screens each line, and passes
 * selected sentences to the session's shared sentence parser. Screening trims spaces, caps the
 * line count and length, requires a leading '$' or '!', and allows only printable ASCII. The
 * sentence type then decides whether a line is forwarded, with a wider rule when ctx.budgetEnabled
 * is set. Each forward locks the parser taken from ctx.owner.callback, and ctx.acceptedSentences
 * grows only when that parser reports an update. Counts come back as IntRange(accepted, rejected).
 */
package app.route;

import android.os.SystemClock;

import app.ais.MapUtils;
import app.commerce.fetch.IntRange;
import app.fix.SessionToken;

import java.nio.charset.StandardCharsets;

public final class NmeaParser {

    public static IntRange parseBuffer(
            byte[] bytes, int length, long timeMillis, SessionToken ctx) {
        // Input that is inconsistent or oversized is refused as a whole and reported as zero
        // accepted and one rejected. Buffers above 8192 bytes are never split.
        if (bytes == null || ctx == null || length < 0 || length > bytes.length || length > 8192) {
            return new IntRange(0, 1);
        }
        int accepted = 0;
        int rejected = 0;
        int start = 0;
        int sentences = 0;
        // Running i up to length itself treats the end of the buffer as a final terminator, so a
        // last line without CR or LF is still processed. For "$X\r\n!Y" (6 bytes), the first line
        // ends at i = 2, the empty gap between \r and \n is skipped, and "!Y" is handled at i = 6.
        for (int i = 0; i <= length; i++) {
            if (i != length) {
                byte value = bytes[i];
                if (value != '\r' && value != '\n') continue;
            }
            if (i > start) {
                // Only spaces are trimmed, so a tab or other control byte stays and fails the
                // printable check below.
                int from = start;
                int to = i;
                while (from < to && bytes[from] == ' ') from++;
                while (to > from && bytes[to - 1] == ' ') to--;
                int length2 = to - from;
                sentences++;
                // Every non-empty line counts toward the cap, rejected ones included. From the
                // 129th line onward, every line is rejected without further checks.
                if (sentences > 128) {
                    rejected++;
                } else if (length2 < 2
                        || length2 > 512
                        || (bytes[from] & 0xFF) != '$' && (bytes[from] & 0xFF) != '!') {
                    // Lines shorter than 2 bytes, longer than 512 bytes, or not starting with '$'
                    // or '!' are rejected.
                    rejected++;
                } else {
                    // Any byte outside 32..126 rejects the whole line, which also means the
                    // US-ASCII decoding below loses nothing.
                    boolean printable = true;
                    for (int j = 0; j < length2; j++) {
                        int value = bytes[from + j] & 0xFF;
                        if (value < 32 || value > 126) {
                            printable = false;
                            break;
                        }
                    }
                    if (!printable) {
                        rejected++;
                    } else {
                        String raw = new String(bytes, from, length2, StandardCharsets.US_ASCII);
                        // A negative receive time is clamped to 0.
                        long seenAt = Math.max(0L, timeMillis);
                        boolean lowPower = ctx.budgetEnabled;
                        // A sentence with an empty key is never forwarded, in either mode.
                        String typeKey = MapUtils.extractRegionCode(raw);
                        boolean keep = false;
                        if (!typeKey.isEmpty()) {
                            // With the budget flag set, the listed types pass as usual. Any other
                            // type passes only when its trimmed text ends in '*' followed by
                            // exactly two characters.
                            if (lowPower) {
                                switch (typeKey) {
                                    case "DBK":
                                    case "DBS":
                                    case "DBT":
                                    case "DPT":
                                    case "MDA":
                                    case "MMB":
                                    case "MTW":
                                    case "MWD":
                                    case "MWV":
                                    case "RPM":
                                    case "RSA":
                                    case "VBW":
                                    case "VHW":
                                    case "VLW":
                                    case "VWR":
                                    case "VWT":
                                    case "XDR":
                                        keep = true;
                                        break;
                                    default:
                                        // Other sentence types pass only with a trailing checksum.
                                        String trimmed = raw.trim();
                                        int star = trimmed.indexOf('*');
                                        keep = star >= 0 && star + 3 == trimmed.length();
                                        break;
                                }
                            } else {
                                // Without the budget flag, only the listed types are forwarded.
                                switch (typeKey) {
                                    case "DBK":
                                    case "DBS":
                                    case "DBT":
                                    case "DPT":
                                    case "MDA":
                                    case "MMB":
                                    case "MTW":
                                    case "MWD":
                                    case "MWV":
                                    case "RPM":
                                    case "RSA":
                                    case "VBW":
                                    case "VHW":
                                    case "VLW":
                                    case "VWR":
                                    case "VWT":
                                    case "XDR":
                                        keep = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if (keep) {
                            boolean updated;
                            long monotonicMillis = SystemClock.elapsedRealtime();
                            // The last argument to parseSentence is true only for VHW sentences
                            // outside budget mode. Either branch reads the monotonic clock once
                            // per forwarded line.
                            if (!ctx.budgetEnabled
                                    && "VHW".equals(MapUtils.extractRegionCode(raw))) {
                                app.fix.NmeaParser parser = ctx.owner.callback;
                                // Locking the shared parser object serialises this call with any
                                // other code that synchronises on the same object.
                                synchronized (parser) {
                                    updated =
                                            parser.parseSentence(
                                                    raw, seenAt, monotonicMillis, true);
                                }
                            } else {
                                app.fix.NmeaParser parser = ctx.owner.callback;
                                synchronized (parser) {
                                    updated =
                                            parser.parseSentence(
                                                    raw, seenAt, monotonicMillis, false);
                                }
                            }
                            // acceptedSentences rises only when parseSentence reports an update.
                            if (updated) ctx.acceptedSentences++;
                        }
                        // Counts every line that passed screening, whether or not it was
                        // forwarded, so this is not a count of parser updates.
                        accepted++;
                    }
                }
            }
            start = i + 1;
        }
        return new IntRange(accepted, rejected);
    }
}
