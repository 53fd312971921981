/*
 * Processes one received line on a worker: NMEA parsing first, then AIS decoding, registry merge
 * and throttled callbacks. An oversized line is only counted and logged. For other lines, the
 * decoder counters are read before decoding so that only this line's changes are added to the
 * connection afterwards. Decoder state is touched only under the decoder's lock, the registry only
 * under the registry's lock and the parser only under its own lock. Activity time and callbacks
 * come last, after both results are known.
 */
package app.ais;

import android.util.Log;

import app.diagnostics.DiagnosticsLog;
import app.fix.NmeaParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Worker side parsing task for one received line. */
public final class SentenceTask implements Runnable {
        public final NmeaTcpConnection channel;
        public final ReadResult message;
        /**
         * Time used for fragment ages, the message timestamp and activity marking. now is passed
         * to the parser and to the throttles.
         */
        public final long receivedAt;
        public final long now;
        public final SourceState state;

        public SentenceTask(NmeaTcpConnection channel, ReadResult message, long receivedAt, long now, SourceState state) {
            this.channel = channel;
            this.message = message;
            this.receivedAt = receivedAt;
            this.now = now;
            this.state = state;
        }

        @Override
        public void run() {
            // Incremented once for each line this task handles, oversized ones included, so it
            // counts lines.
            channel.lastReadMillis++;
            // An oversized line is never parsed or decoded.
            if (message.overflowed) {
                long previous = channel.retryDelayMillis;
                // Here retryDelayMillis holds the running count of oversized lines. Going from 3
                // to 4 gives 3 & 4 = 0, so the line is logged. Going from 4 to 5 gives 4 & 5 = 4,
                // so it is not. Logs therefore fall at counts 1, 2, 4, 8 and so on.
                long count = previous + 1;
                channel.retryDelayMillis = count;
                // Report only when the count reaches a power of two.
                if (count > 0 && (previous & count) == 0) {
                    Log.w("MfdClean", "NMEA_WIRE_LINE_OVERSIZE");
                    DiagnosticsLog.logEventSynchronized(count, 512L, "NMEA_WIRE_LINE_OVERSIZE");
                }
                return;
            }

            boolean nmeaAccepted = false;
            String line = message.line;

            // 1. Parse NMEA.
            NmeaParser notifier = channel.listener;
            // The listener may be absent, and then nmeaAccepted stays false.
            if (notifier != null) {
                synchronized (notifier) {
                    nmeaAccepted = notifier.parseSentence(line, receivedAt, now, false);
                }
            }

            // 2. Remember the decoder counters before decoding.
            long beforeDecoded;
            // Baselines taken under the decoder lock, so step 4 adds only the changes this line
            // caused.
            synchronized (state.decoder) {
                beforeDecoded = state.decoder.decodedCount;
            }
            long beforeErrors;
            synchronized (state.decoder) {
                beforeErrors = state.decoder.errorCount;
            }
            synchronized (state.decoder) {
            }

            // 3. Decode AIS (purge stale fragments -> validation -> reassembly -> decode).
            AisMessage aisMessage = null;
            synchronized (state.decoder) {
                // Purges fragment sets idle for more than 15 s, or stamped later than this line.
                // For example, lastUpdate 10000 with receivedAt 26000 gives 16000 > 15000, so the
                // set is removed.
                Iterator<HashMap.Entry<String, TextBuffer>> i = state.decoder.fragments.entrySet().iterator();
                long now2 = receivedAt;
                while (i.hasNext()) {
                    TextBuffer v = i.next().getValue();
                    if (now2 < v.lastUpdate || now2 - v.lastUpdate > 15000L) {
                        i.remove();
                    }
                }

                // A null line or one over 512 characters counts as one error and is not examined.
                if (line == null || line.length() > 512) {
                    state.decoder.errorCount++;
                } else {
                    String sentence = "";
                    String candidate = line.trim();
                    // Looks for "!AI", then "!BS", then any '!', and drops leading text. For
                    // example, "x !AIVDM,1,..." starts at "!AIVDM".
                    int start = candidate.indexOf("!AI");
                    if (start < 0) {
                        start = candidate.indexOf("!BS");
                    }
                    if (start < 0) {
                        start = candidate.indexOf('!');
                    }
                    if (start >= 0) {
                        sentence = candidate.substring(start).trim();
                    }

                    boolean parsed = true;
                    // A line with no '!' leaves the sentence empty and ends as one error at the
                    // final else.
                    if (sentence.length() == 0) {
                        parsed = false;
                    }

                    int firstBang = sentence.indexOf('!');
                    if (parsed && firstBang < 0) {
                        parsed = false;
                    }

                    // The star is searched only after the first '!'.
                    int firstStar = parsed ? sentence.indexOf('*', firstBang + 1) : -1;

                    // A sentence without a checksum is accepted unchecked.
                    if (parsed && firstStar >= 0) {
                        // Two hex digits must follow '*'. A line ending in "*5" fails.
                        if (firstStar + 2 >= sentence.length()) {
                            parsed = false;
                        } else {
                            try {
                                // XOR of every character strictly between '!' and '*'. A trailing
                                // "*1C" expects 28.
                                int expected = Integer.parseInt(sentence.substring(firstStar + 1, firstStar + 3), 16);
                                int checksum = 0;
                                for (int i2 = firstBang + 1; i2 < firstStar; i2++) {
                                    checksum ^= sentence.charAt(i2);
                                }
                                if (checksum != expected) {
                                    parsed = false;
                                }
                            } catch (NumberFormatException e) {
                                parsed = false;
                            }
                        }
                    }

                    if (parsed) {
                        int endStar = sentence.indexOf('*');
                        // The sentence starts with '!', so the first '*' here is the same one
                        // checked above. It and the checksum are cut off.
                        String clean = endStar >= 0 ? sentence.substring(0, endStar) : sentence;
                        // The -1 limit keeps trailing empty fields, so "...,,0" still yields seven
                        // fields. Field 5 is the payload and field 6 the fill bits.
                        String[] f = clean.split(",", -1);

                        // Sentences other than VDM/VDO are skipped without counting an error.
                        boolean validSentence = true;
                        if (f.length < 7 || (!f[0].endsWith("VDM") && !f[0].endsWith("VDO"))) {
                            validSentence = false;
                        }

                        // -1 marks a field that failed to parse, so the range check below rejects
                        // it.
                        int total = -1, part = -1, fillBits = -1;
                        if (validSentence) {
                            try {
                                total = Integer.parseInt(f[1]);
                            } catch (NumberFormatException e) {
                                // stays -1
                            }
                            try {
                                part = Integer.parseInt(f[2]);
                            } catch (NumberFormatException e) {
                                // stays -1
                            }
                            try {
                                fillBits = Integer.parseInt(f[6]);
                            } catch (NumberFormatException e) {
                                // stays -1
                            }

                            // Requires a total of 1..9, a part within 1..total, fill bits of 0..5
                            // and a non-empty payload. For example, total 2 with part 3 counts one
                            // error.
                            if (total < 1 || total > 9 || part < 1 || part > total
                                    || fillBits < 0 || fillBits > 5 || f[5].length() == 0) {
                                state.decoder.errorCount++;
                                validSentence = false;
                            }
                        }

                        if (validSentence) {
                            String body;
                            if (total == 1) {
                                // Single-sentence payloads over 4096 characters count both an
                                // error and a drop.
                                if (f[5].length() > 4096) {
                                    state.decoder.errorCount++;
                                    state.decoder.droppedCount++;
                                    body = null;
                                } else {
                                    body = f[5];
                                }
                            } else {
                                // Builds a key such as "!AIVDM:3:A:2", whose length works out as
                                // 6+1+1+3+1 = 12. A key over 64 characters is refused. Since total
                                // is at most 9, the digit term here is always 1.
                                String key = (f[0].length() + f[3].length() + f[4].length() + 3
                                        + (total >= 10 ? 2 : 1) > 64) ? null : f[0]
                                        + ":" + f[3] + ":" + f[4] + ":" + total;

                                if (key == null) {
                                    state.decoder.errorCount++;
                                    state.decoder.droppedCount++;
                                    body = null;
                                } else {
                                    TextBuffer b = state.decoder.fragments.get(key);
                                    if (b == null || b.capacity != total) {
                                        // At 64 buffered sets, the first entry in the
                                        // LinkedHashMap's insertion order, which is the oldest
                                        // inserted, is evicted before the new set is added.
                                        if (state.decoder.fragments.size() >= 64) {
                                            Iterator<Map.Entry<String, TextBuffer>> mi = state.decoder.fragments
                                                    .entrySet().iterator();
                                            if (mi.hasNext()) {
                                                mi.next();
                                                mi.remove();
                                            }
                                        }
                                        b = new TextBuffer(total, receivedAt);
                                        state.decoder.fragments.put(key, b);
                                    }

                                    int slot = part - 1;
                                    // A repeated part replaces the old text's length instead of
                                    // adding to it. For example, count 60 with 30 old characters
                                    // in the slot and 35 new gives 65.
                                    int nextSize = b.count
                                            - (b.items[slot] == null ? 0 : b.items[slot].length()) + f[5].length();
                                    // Exceeding 4096 characters discards the whole partial set,
                                    // not just this part.
                                    if (nextSize > 4096) {
                                        state.decoder.fragments.remove(key);
                                        state.decoder.errorCount++;
                                        state.decoder.droppedCount++;
                                        body = null;
                                    } else {
                                        b.items[slot] = f[5];
                                        b.count = nextSize;
                                        if (part == b.capacity) {
                                            // Only the last part's fill bits apply to the joined
                                            // payload, so they are stored in head until
                                            // completion.
                                            b.head = fillBits;
                                        }
                                        b.lastUpdate = receivedAt;

                                        // The set is complete once every slot holds text, in any
                                        // arrival order.
                                        boolean complete = true;
                                        for (String describesThePart : b.items) {
                                            if (describesThePart == null) {
                                                complete = false;
                                                break;
                                            }
                                        }

                                        if (!complete) {
                                            body = null;
                                        } else {
                                            // Removed before joining, so a later part with the
                                            // same key starts a new set.
                                            state.decoder.fragments.remove(key);
                                            StringBuilder builder = new StringBuilder(b.count);
                                            for (String p : b.items) {
                                                builder.append(p);
                                            }
                                            body = builder.toString();
                                            fillBits = b.head;
                                        }
                                    }
                                }
                            }

                            if (body != null) {
                                // A VDO tag marks the message as the receiver's own ship.
                                aisMessage = AisDecoder.decodePayload(body, fillBits,
                                        f[0].endsWith("VDO"), receivedAt);
                                // A null result, including for unsupported types, counts as an
                                // error.
                                if (aisMessage == null) {
                                    state.decoder.errorCount++;
                                } else {
                                    state.decoder.decodedCount++;
                                }
                            }
                        }
                    } else {
                        state.decoder.errorCount++;
                    }
                }
            }

            // 4. Add the counter deltas to the connection.
            long decodedDelta;
            synchronized (state.decoder) {
                // A counter below its baseline yields 0 instead of a negative delta.
                decodedDelta = state.decoder.decodedCount >= beforeDecoded
                        ? state.decoder.decodedCount - beforeDecoded : 0;
            }
            // lastWriteMillis accumulates decoded messages here, and lastSeenMillis below
            // accumulates errors.
            channel.lastWriteMillis += decodedDelta;

            long errorDelta;
            synchronized (state.decoder) {
                errorDelta = state.decoder.errorCount >= beforeErrors ? state.decoder.errorCount - beforeErrors
                        : 0;
            }
            channel.lastSeenMillis += errorDelta;
            synchronized (state.decoder) {
            }

            // 5. Merge the message into the vessel registry.
            boolean aisAccepted = false;
            if (aisMessage != null) {
                VesselRegistry registry = channel.notifier;
                synchronized (registry) {
                    // An MMSI of 0 or less is never registered.
                    if (aisMessage.mmsi > 0) {
                        VesselState s = registry.vessels.get(aisMessage.mmsi);
                        if (s == null) {
                            // When 4096 vessels are held, entries idle for over an hour are
                            // dropped first. If the map is still full, the vessel with the
                            // smallest latest time is removed.
                            if (registry.vessels.size() >= 4096) {
                                registry.evictStale(aisMessage.timestamp, true);
                            }
                            if (registry.vessels.size() >= 4096) {
                                Integer oldest = null;
                                long oldestTime = Long.MAX_VALUE;
                                for (HashMap.Entry<Integer, VesselState> e : registry.vessels.entrySet()) {
                                    VesselState candidate = e.getValue();
                                    // A vessel's latest time is the later of its position time and
                                    // its static-data time.
                                    long t = Math.max(candidate.positionTime, candidate.updateTime);
                                    if (t < oldestTime) {
                                        oldestTime = t;
                                        oldest = e.getKey();
                                    }
                                }
                                if (oldest != null) {
                                    registry.vessels.remove(oldest);
                                }
                            }
                            s = new VesselState(aisMessage.mmsi);
                            registry.vessels.put(aisMessage.mmsi, s);
                        }
                        s.update(aisMessage);
                        registry.updateCount++;
                        // Every 128th update (128, 256, ...) runs the normal six-hour eviction.
                        if ((registry.updateCount & 127) == 0) {
                            registry.evictStale(aisMessage.timestamp, false);
                        }
                        // Publish at once when empty, otherwise at most every 250 ms.
                        if (registry.snapshot.isEmpty() || aisMessage.timestamp < registry.lastPublishTime
                                || aisMessage.timestamp - registry.lastPublishTime >= 250) {
                            // A timestamp earlier than the last publish also publishes. With the
                            // last publish at 1000, a message at 1200 waits and one at 1250
                            // publishes.
                            registry.publishSnapshot(aisMessage.timestamp);
                        }
                        aisAccepted = true;
                    }
                }
            }

            // 6. Mark activity and notify the callbacks.
            if (nmeaAccepted || aisAccepted) {
                // Set to receivedAt whenever either the parser or the registry accepted the line.
                channel.connectedSince = receivedAt;
            }
            if (aisAccepted) {
                // AIS uses the 250 ms throttle and passes true. NMEA below uses the 500 ms
                // throttle and passes false.
                channel.applyRetryDecision(state, true, state.fastThrottle.tick(now));
            }
            if (nmeaAccepted) {
                channel.applyRetryDecision(state, false, state.slowThrottle.tick(now));
            }
        }
    }
