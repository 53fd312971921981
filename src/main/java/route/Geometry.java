package route;

import app.ais.RecordComparator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class Geometry {

    /**
     * Builds the layout as four lists: rules, hypot, channel and ray. Every distance threshold
     * scales with referenceFootprint.
     */
    public static PayloadSource computeLayout(Chart chart, VesselSettings settings, double scaleWorldPerUnit, double referenceFootprint)
    {
        ArrayList rules = new ArrayList();
        ArrayList hypot = new ArrayList();
        ArrayList channel = new ArrayList();
        ArrayList ray = new ArrayList();
        if (chart == null) {
            return new PayloadSource(rules, hypot, channel, ray);
        }
        // The result is never null. A null chart, an invalid scale or a non-positive footprint
        // yields four empty lists.
        if (!isValidDistance(scaleWorldPerUnit) || !isValidDistance(referenceFootprint) || referenceFootprint <= 0.0) {
            return new PayloadSource(rules, hypot, channel, ray);
        }
        ArrayList pairedChannels = new ArrayList();
        List<Hazard> hazards = chart.hazards;
        if (isValidDistance(referenceFootprint) && !(referenceFootprint <= 0.0)) {
            // Split lateral marks into port and starboard sides
            ArrayList p1Hazards = new ArrayList();
            ArrayList p0Hazards = new ArrayList();

            for (Hazard hazard : hazards) {
                boolean valid = isBuoyOrBeacon(hazard);
                if (valid) {
                    // A null hazard or a null shape counts as NONE, so it joins neither side.
                    BuoyShape s = hazard == null || hazard.shape == null ? BuoyShape.NONE : hazard.shape;

                    if (s == BuoyShape.PORT_HAND) {
                        p1Hazards.add(hazard);
                    } else if (s == BuoyShape.STARBOARD_HAND) {
                        p0Hazards.add(hazard);
                    }
                }
            }

            // Every close port/starboard pair with clear water between them becomes a gate candidate
            double area = 1500.0 * referenceFootprint;
            ArrayList candidates = new ArrayList();
            Iterator i1;

            for (i1 = p1Hazards.iterator(); i1.hasNext(); ) {
                Hazard h1 = (Hazard) i1.next();
                Iterator i2 = p0Hazards.iterator();

                while (i2.hasNext()) {
                    Hazard h2 = (Hazard) i2.next();

                    double gap;
                    if (h1 != null && h2 != null) {
                        gap = Math.hypot(h2.x - h1.x, h2.y - h1.y);
                    } else {
                        gap = Double.POSITIVE_INFINITY;
                    }

                    // A null mark gets an infinite gap, which fails this test, so h1 and h2 are
                    // never dereferenced when either is null.
                    if (!(gap > area)) {
                        double dx = h2.x - h1.x;
                        double dy = h2.y - h1.y;
                        double distance = Math.hypot(dx, dy);
                        // With a swath width of 3, a footprint of 2 and mark radii of 1 and 4,
                        // this gives 3*2 + 4*2 = 14, and the pair needs a distance above 28.
                        double minSeparation = settings.requiredSwathWidth() * referenceFootprint + Math.max(h1.radius, h2.radius) * referenceFootprint;
                        if (!(distance <= Math.max(1.0E-6, 2.0 * minSeparation))) {
                            double midX = 0.5 * (h1.x + h2.x);
                            double midY = 0.5 * (h1.y + h2.y);
                            double ux = dx / distance;
                            double uy = dy / distance;
                            // With distance 100 and minSeparation 14, this is min(42, 36) = 36. A
                            // limit of 1e-6 or less means the marks leave no usable water between
                            // them.
                            double separationLimit = Math.min(0.42 * distance, 0.5 * distance - minSeparation);
                            if (!(separationLimit <= 1.0E-6)) {
                                boolean straightExists = false;

                                // Sample points along the segment between the two marks
                                for (int i = -2; i <= 2; i++) {
                                    // The five samples sit at -0.5, -0.25, 0, 0.25 and 0.5 of
                                    // separationLimit from the midpoint, so a limit of 36 samples
                                    // from -18 to 18. Despite its name, straightExists is set when
                                    // any sample is blocked, and that discards the pair.
                                    double offset = 0.25 * separationLimit * i;
                                    if (isBlocked(midX + ux * offset, midY + uy * offset, scaleWorldPerUnit, chart, settings)) {
                                        straightExists = true;
                                        break;
                                    }
                                }

                                // The course-change check runs in both directions, and either
                                // direction can reject the pair.
                                if (!straightExists
                                        && !needsCourseChange(scaleWorldPerUnit, referenceFootprint, chart, h1, h2, settings)
                                        && !needsCourseChange(scaleWorldPerUnit, referenceFootprint, chart, h2, h1, settings)) {
                                    // This is the unit normal to the mark-to-mark direction. The
                                    // stored polyline runs along it through the midpoint, from
                                    // clearance on one side to sideClearance on the other.
                                    double sideX = -dy / distance;
                                    double sideY = dx / distance;
                                    // The range is 4 times the distance, clamped to between 250
                                    // and 2000 footprints. For example, with a footprint of 1 and
                                    // a distance of 100, the range is 400.
                                    double searchRange = Math.max(250.0 * referenceFootprint, Math.min(2000.0 * referenceFootprint, distance * 4.0));
                                    double clearance = findClearance(chart, midX, midY, -sideX, -sideY, searchRange, settings, scaleWorldPerUnit);
                                    double sideClearance = findClearance(chart, midX, midY, sideX, sideY, searchRange, settings, scaleWorldPerUnit);


                                    double minClearance = 40.0 * referenceFootprint;
                                    // Both sides need at least 40 footprints of open water, or no
                                    // gate is made.
                                    if (!(clearance < minClearance) && !(sideClearance < minClearance)) {
                                        double requested = Math.max(1.0, separationLimit);
                                        ChannelMarker record = new ChannelMarker
                                                (
                                                new Polyline(new int[]{
                                                        (int) Math.round(midX - sideX * clearance),
                                                        (int) Math.round(midY - sideY * clearance),
                                                        (int) Math.round(sideX * sideClearance + midX),
                                                        (int) Math.round(sideY * sideClearance + midY)
                                                }, false),
                                                requested,
                                                h1,
                                                h2,
                                                midX,
                                                midY,
                                                ux,
                                                uy,
                                                sideX,
                                                sideY,
                                                distance);

                                        candidates.add(record);
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // Keep the best candidates, using each mark in at most one gate
            Collections.sort(candidates, new RecordComparator(2));
            // The map compares marks by reference rather than equals. Candidates are taken in sort
            // order, so an earlier candidate claims both of its marks and any later candidate that
            // shares a mark is dropped.
            Map<Object, Boolean> match = new IdentityHashMap<>();
            i1 = candidates.iterator();

            while (i1.hasNext()) {
                ChannelMarker r = (ChannelMarker) i1.next();
                if (!match.containsKey(r.first) && !match.containsKey(r.second)) {
                    match.put(r.first, Boolean.TRUE);
                    match.put(r.second, Boolean.TRUE);
                    pairedChannels.add(r);
                }
            }
        }

        // Gates go into channel before leading lines, so gate records always hold the lower
        // indices.
        channel.addAll(pairedChannels);
        ArrayList freq = new ArrayList();
        ArrayList beaconLights = new ArrayList();

        Iterator f;
        BuoyShape label;
        for (f = hazards.iterator(); f.hasNext(); ) {
            Hazard h = (Hazard) f.next();
            if (isBuoyOrBeacon(h)) {
                label = h == null || h.shape == null ? BuoyShape.NONE : h.shape;
                if (label == BuoyShape.LEADING_LINE) {
                    beaconLights.add(h);
                }
            }
        }

        // Leading-line marks that are each other's nearest neighbour form a line extended outward
        double windowMeters = 3000.0 * referenceFootprint;
        Map<Object, Boolean> match = new IdentityHashMap<>();

        for (f = beaconLights.iterator(); f.hasNext(); ) {
            Hazard endA = (Hazard) f.next();
            if (!match.containsKey(endA)) {
                Hazard endB = findNearest(endA, beaconLights, windowMeters);
                if (endB != null && !match.containsKey(endB)) {
                    // Only mutual nearest neighbours pair up, so a mark whose nearest neighbour is
                    // closer to some third mark stays unpaired.
                    if (findNearest(endB, beaconLights, windowMeters) == endA) {
                        double dx = endB.x - endA.x;
                        double dy = endB.y - endA.y;
                        double distance = Math.hypot(dx, dy);
                        if (!(distance <= 1.0E-6)) {
                            double ux = dx / distance;
                            double uy = dy / distance;
                            double searchRange = Math.max(250.0 * referenceFootprint, Math.min(2000.0 * referenceFootprint, distance * 4.0));
                            double clrA = findClearance(chart, endA.x, endA.y, -ux, -uy, searchRange, settings, scaleWorldPerUnit);
                            double clrB = findClearance(chart, endB.x, endB.y, ux, uy, searchRange, settings, scaleWorldPerUnit);
                            // On a tie the line extends from endA. The direction always points
                            // away from the other mark.
                            boolean useA_forClr = clrA >= clrB;
                            double bestClr = useA_forClr ? clrA : clrB;
                            if (!(bestClr < 40.0 * referenceFootprint)) {
                                double endX = useA_forClr ? endA.x : endB.x;
                                double endY = useA_forClr ? endA.y : endB.y;
                                double dirX = useA_forClr ? -ux : ux;
                                double dirY = useA_forClr ? -uy : uy;
                                // Null marks and NaN geometry tell a leading-line record apart
                                // from a gate. The conflict and anchor loops skip any record whose
                                // first or second is null.
                                ChannelMarker record = new ChannelMarker(new Polyline(new int[]{
                                        (int) Math.round(endX),
                                        (int) Math.round(endY),
                                        (int) Math.round(dirX * bestClr + endX),
                                        (int) Math.round(dirY * bestClr + endY)
                                }, false),
                                        Math.max(20.0 * referenceFootprint, 1.0),
                                        null,
                                        null,
                                        Double.NaN,
                                        Double.NaN,
                                        Double.NaN,
                                        Double.NaN,
                                        Double.NaN,
                                        Double.NaN,
                                        Double.NaN);
                                freq.add(record);
                                match.put(endA, Boolean.TRUE);
                                match.put(endB, Boolean.TRUE);
                            }
                        }
                    }
                }
            }
        }
        channel.addAll(freq);

        ArrayList crossAndExits = new ArrayList();

        int i;
        if (channel.size() >= 2) {
            // Each unordered pair is flagged only at [lo][hi], so a conflict found from either end
            // is emitted only once.
            boolean[][] used = new boolean[channel.size()][channel.size()];

            for (i = 0; i < channel.size(); i++) {
                ChannelMarker record = (ChannelMarker) channel.get(i);
                if (record.first != null && record.second != null) {
                    int crossIndex = findConflictIndex(channel, record, i, true, chart, settings, scaleWorldPerUnit, referenceFootprint);
                    int exitIndex = findConflictIndex(channel, record, i, false, chart, settings, scaleWorldPerUnit, referenceFootprint);
                    addUniquePairs(crossAndExits, used, channel, i, crossIndex);
                    addUniquePairs(crossAndExits, used, channel, i, exitIndex);
                }
            }
        }

        hypot.addAll(crossAndExits);
        // A mark belongs to at most one gate, so each key is written by only one record.
        Map<Object, Object> anchors = new IdentityHashMap<>();

        for (f = channel.iterator(); f.hasNext(); ) {
            ChannelMarker record = (ChannelMarker) f.next();
            if (record != null && record.first != null && record.second != null) {
                anchors.put(record.first, record.second);
                anchors.put(record.second, record.first);
            }
        }

        for (f = hazards.iterator(); f.hasNext(); ) {
            Hazard h = (Hazard) f.next();
            if (isBuoyOrBeacon(h)) {
                label = h == null || h.shape == null ? BuoyShape.NONE : h.shape;
                // These four shapes get neither a search ray nor an approach or fallback line.
                if (label != BuoyShape.SAFE_WATER &&
                        label != BuoyShape.ISOLATED_DANGER &&
                        label != BuoyShape.SPECIAL_PURPOSE &&
                        label != BuoyShape.LEADING_LINE) {
                    Polyline lineStrip = findApproachPoint(chart, h, label, settings, scaleWorldPerUnit, referenceFootprint);
                    Barrier rayBarrier = createSearchRay(h, label, referenceFootprint, lineStrip);

                    if (rayBarrier != null) {
                        ray.add(rayBarrier);
                    }

                    if (lineStrip != null) {
                        hypot.add(lineStrip);
                    } else {
                        boolean isPair =
                                label == BuoyShape.PORT_HAND
                                        || label == BuoyShape.STARBOARD_HAND;

                        // The fallback search reaches 2500 footprints for lateral marks and 5000
                        // for others. pairTarget is null when the mark is not in a gate.
                        double mo = isPair ? 2500.0 : 5000.0;
                        mo *= referenceFootprint;
                        Hazard pairTarget = (Hazard) anchors.get(h);

                        NearestPointFinder partner;
                        partner = buildSegment(scaleWorldPerUnit, mo, chart, h, pairTarget, settings);
                        Polyline fallback = partner.bestPath();

                        if (fallback != null) {
                            // Lateral fallbacks join the approach lines in hypot, while all other
                            // fallbacks go to rules.
                            if (isPair) {
                                hypot.add(fallback);
                            } else
                                rules.add(fallback);
                        }
                    }
                }
            }
        }

        return new PayloadSource(rules, hypot, channel, ray);
    }

    /**
     * A negative j means no conflict was found. Each new pair adds two segments, one joining the
     * first marks and one joining the second marks.
     */
    public static void addUniquePairs(ArrayList out, boolean[][] used, ArrayList channels, int i, int j) {
        if (j >= 0 && i != j) {
            int lo = Math.min(i, j);
            int hi = Math.max(i, j);
            if (!used[lo][hi]) {
                used[lo][hi] = true;
                ChannelMarker from = (ChannelMarker) channels.get(i);
                ChannelMarker to = (ChannelMarker) channels.get(j);
                out.add(Geometry.toRect(from.first, to.first));
                out.add(Geometry.toRect(from.second, to.second));
            }
        }
    }
}
