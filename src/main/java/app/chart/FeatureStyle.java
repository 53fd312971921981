/*
 * Holds an immutable record of several dozen values about one feature, tidying input in the
 * constructor: null strings become empty, lists become read-only, and a few integers are masked to
 * 8 or 16 bits. All fields are final, so withLabel and each instance with... method builds a new
 * record through the same constructor, replacing only the values it takes and carrying the rest
 * over. A few query methods derive answers from the stored values and from bits of the header's
 * kind and id fields.
 */
package app.chart;

import app.route.TextUtils2;
import java.util.Collections;
import java.util.List;

public final class FeatureStyle {
    public final PcLayout header;
    public final String name;
    public final List typeParams;
    public final List secondaryList;
    public final int paramCount;
    public final List memberList;
    public final PointHeader singleMember;
    public final int memberCount;
    public final String description;
    public final int fifthByte;
    public final List freeText;
    public final boolean flagEnabled;
    public final double ratio;
    public final boolean marked;
    public final int maskedIndex;
    public final boolean exported;
    public final int wideIndex;
    public final int stride;
    public final int slotY;
    public final int slotZ;
    public final int offsetA;
    public final int slotT;
    public final int slotU;
    public final int slotV;
    public final int slotW;
    public final int slotX;
    public final int altId;
    public final String altName;
    public final int byte50;
    public final int counter1;
    public final int counter2;
    public final int counter3;
    public final int counter4;
    public final boolean changed;
    public final String comment;
    public final String source;
    public final boolean verified;
    public final int counter5;
    public final int tag;
    public final int word20;
    public final int verifiedCode;
    public final int verifiedDetail;

    /**
     * Parameter order differs from field order, so callers must match it exactly. The label
     * argument is stored as comment and type as tag. Every with... method depends on this order,
     * so adding or moving a parameter means updating all of them.
     */
    public FeatureStyle(PcLayout header, String name, List typeParams,
            List secondaryList, List memberList, PointHeader singleMember,
            String description, int fifthByte, List freeText, boolean flagEnabled,
            double ratio, boolean marked, int maskedIndex, boolean exported,
            int wideIndex, int stride, int slotY, int slotZ, int offsetA,
            int slotT, int slotU, int slotV, int slotW, int slotX, int counter1,
            int counter2, int counter3, int counter4, boolean changed, String label,
            String source, boolean verified, int counter5, int type, int word20,
            int verifiedCode, int verifiedDetail, int altId,
            String altName, int byte50) {
        this.header = header;
        this.name = name == null ? "" : name;
        // Collections.unmodifiableList returns a read-only view, so later changes a caller makes
        // to the list it passed show through here; a null list becomes the shared empty list.
        this.typeParams = typeParams == null ? Collections.EMPTY_LIST
                : Collections.unmodifiableList(typeParams);
        this.secondaryList = secondaryList == null ? Collections.EMPTY_LIST
                : Collections.unmodifiableList(secondaryList);
        // paramCount is taken after the null default, so a null typeParams gives 0 rather than
        // failing.
        this.paramCount = this.typeParams.size();
        this.memberList = memberList == null ? Collections.<PointHeader>emptyList()
                : Collections.unmodifiableList(memberList);
        this.singleMember = singleMember;
        // singleMember counts as one extra entry on top of memberList. For example, a single
        // member plus a list of three gives 4, even though getMembers then returns only the single
        // member.
        this.memberCount = (singleMember == null ? 0 : 1) + this.memberList.size();
        this.description = description == null ? "" : description;
        this.fifthByte = fifthByte;
        this.freeText = freeText == null ? Collections.EMPTY_LIST
                : TextUtils2.unmodifiableCopy(freeText);
        this.flagEnabled = flagEnabled;
        this.ratio = ratio;
        this.marked = marked;
        // Only the low 8 bits of maskedIndex are kept, so -1 becomes 255 and 0x1FF becomes 0xFF.
        // wideIndex and byte50 keep their low 16 bits, so -1 becomes 65535. Masking an already
        // masked value again in the with... copies leaves it unchanged.
        this.maskedIndex = maskedIndex & 0xFF;
        this.exported = exported;
        this.wideIndex = wideIndex & 0xFFFF;
        this.stride = stride;
        this.slotY = slotY;
        this.slotZ = slotZ;
        this.offsetA = offsetA;
        this.slotT = slotT;
        this.slotU = slotU;
        this.slotV = slotV;
        this.slotW = slotW;
        this.slotX = slotX;
        this.altId = altId;
        this.tag = type;
        this.altName = altName == null ? "" : altName;
        this.byte50 = byte50 & 0xFFFF;
        this.word20 = word20;
        this.counter1 = counter1;
        this.counter2 = counter2;
        this.counter3 = counter3;
        this.counter4 = counter4;
        this.changed = changed;
        this.comment = label == null ? "" : label;
        this.source = source == null ? "" : source;
        this.verified = verified;
        this.counter5 = counter5;
        this.verifiedCode = verifiedCode;
        this.verifiedDetail = verifiedDetail;
    }

    /**
     * When singleMember is set, returns just that element in a fresh one-element list; memberList
     * is returned only when singleMember is null.
     */
    public List getMembers() {
        return singleMember != null
                ? Collections.<PointHeader>singletonList(singleMember)
                : memberList;
    }

    /**
     * Returns 0 when header is null. Otherwise returns maskedIndex only if bit 0x80000 is set in
     * header.kind or header.id, or marked is true. For example, kind 0x80000 with maskedIndex 7
     * gives 7, while kind 0, id 0 and marked false give 0.
     */
    public int getMaskedIndex() {
        return header == null ? 0 : (header.kind & 0x80000) != 0 || (header.id & 0x80000) != 0 || marked ? maskedIndex : 0;
    }

    /**
     * Any one of four signs is enough: a non-empty description, a fifthByte of zero or more
     * (negative counts as absent), a non-empty freeText, or isFlagged.
     */
    public boolean hasNames() {
        return description.length() != 0 || fifthByte >= 0 || !freeText.isEmpty() || isFlagged();
    }

    /**
     * Needs a header, flagEnabled set and bit 0x40000 of header.id; header.kind is not consulted
     * here.
     */
    public boolean isFlagged() {
        return header != null && flagEnabled && (header.id & 0x40000) != 0;
    }

    /**
     * Copies every value of style except changed, comment and source, which come from the
     * arguments. label becomes the new comment, and a null label or source becomes an empty
     * string, as in the constructor.
     */
    public static FeatureStyle withLabel(FeatureStyle style, boolean changed, String label, String source) {
        return new FeatureStyle(style.header, style.name, style.typeParams, style.secondaryList, style.memberList, style.singleMember, style.description, style.fifthByte, style.freeText, style.flagEnabled, style.ratio, style.marked, style.maskedIndex, style.exported, style.wideIndex, style.stride, style.slotY, style.slotZ, style.offsetA, style.slotT, style.slotU, style.slotV, style.slotW, style.slotX, style.counter1, style.counter2, style.counter3, style.counter4, changed, label, source, style.verified, style.counter5, style.tag, style.word20, style.verifiedCode, style.verifiedDetail, style.altId, style.altName, style.byte50);
    }

    /**
     * Line breaks become spaces so the result stays on one line. Text longer than 48 characters is
     * then cut to its first 48 plus "...". For example, 60 characters give the 48, the dots and
     * the two single quotes, 53 characters in all. A null text throws NullPointerException from
     * replace.
     */
    public static String quoteTruncated(String text) {
        final String compact = text.replace('\n', ' ').replace('\r', ' ');
        final String shortened = compact.length() > 48 ? compact.substring(0, 48) + "..." : compact;
        return "'" + shortened + "'";
    }

    /**
     * Each parameter shadows the field of the same name. The passed values therefore replace
     * slotY, slotZ, offsetA, slotT, slotU and slotV, while the other names in the call read this
     * instance's fields.
     */
    public FeatureStyle withSlots(int slotY, int slotZ, int offsetA, int slotT, int slotU, int slotV) {
        return new FeatureStyle(header, name, typeParams, secondaryList, memberList, singleMember, description, fifthByte, freeText, flagEnabled, ratio, marked, maskedIndex, exported, wideIndex, stride, slotY, slotZ, offsetA, slotT, slotU, slotV, slotW, slotX, counter1, counter2, counter3, counter4, changed, comment, source, verified, counter5, tag, word20, verifiedCode, verifiedDetail, altId, altName, byte50);
    }

    /**
     * Replaces slotX, altId, byte50 and altName. byte50 is masked to 16 bits again, and a null
     * altName becomes empty.
     */
    public FeatureStyle withAltName(int slotX, int altId, int byte50, String altName) {
        return new FeatureStyle(header, name, typeParams, secondaryList, memberList, singleMember, description, fifthByte, freeText, flagEnabled, ratio, marked, maskedIndex, exported, wideIndex, stride, slotY, slotZ, offsetA, slotT, slotU, slotV, slotW, slotX, counter1, counter2, counter3, counter4, changed, comment, source, verified, counter5, tag, word20, verifiedCode, verifiedDetail, altId, altName, byte50);
    }

    /**
     * Replaces slotX and the first three counters; counter4 and counter5 are carried over.
     */
    public FeatureStyle withCounters(int slotX, int counter1, int counter2, int counter3) {
        return new FeatureStyle(header, name, typeParams, secondaryList, memberList, singleMember, description, fifthByte, freeText, flagEnabled, ratio, marked, maskedIndex, exported, wideIndex, stride, slotY, slotZ, offsetA, slotT, slotU, slotV, slotW, slotX, counter1, counter2, counter3, counter4, changed, comment, source, verified, counter5, tag, word20, verifiedCode, verifiedDetail, altId, altName, byte50);
    }

    /**
     * Besides replacing the five given values, always passes true for verified, so the copy is
     * verified whatever this instance held.
     */
    public FeatureStyle withVerified(int counter5, int tag, int word20, int verifiedCode, int verifiedDetail) {
        return new FeatureStyle(header, name, typeParams, secondaryList, memberList, singleMember, description, fifthByte, freeText, flagEnabled, ratio, marked, maskedIndex, exported, wideIndex, stride, slotY, slotZ, offsetA, slotT, slotU, slotV, slotW, slotX, counter1, counter2, counter3, counter4, changed, comment, source, true, counter5, tag, word20, verifiedCode, verifiedDetail, altId, altName, byte50);
    }

    /**
     * Replaces only counter4, copying every other value.
     */
    public FeatureStyle withCounter4(int counter4) {
        return new FeatureStyle(header, name, typeParams, secondaryList, memberList, singleMember, description, fifthByte, freeText, flagEnabled, ratio, marked, maskedIndex, exported, wideIndex, stride, slotY, slotZ, offsetA, slotT, slotU, slotV, slotW, slotX, counter1, counter2, counter3, counter4, changed, comment, source, verified, counter5, tag, word20, verifiedCode, verifiedDetail, altId, altName, byte50);
    }

    /**
     * Replaces only slotW, copying every other value.
     */
    public FeatureStyle withSlotW(int slotW) {
        return new FeatureStyle(header, name, typeParams, secondaryList, memberList, singleMember, description, fifthByte, freeText, flagEnabled, ratio, marked, maskedIndex, exported, wideIndex, stride, slotY, slotZ, offsetA, slotT, slotU, slotV, slotW, slotX, counter1, counter2, counter3, counter4, changed, comment, source, verified, counter5, tag, word20, verifiedCode, verifiedDetail, altId, altName, byte50);
    }
}
