/*
 * Reads an icon master table out of a chart source and turns chosen icons into colour arrays.
 * readIconMaster first walks the group definitions, each a name plus per-slot sizes, then reads
 * the slotCount bitmap records per group that follow them and attaches each bitmap to its slot.
 * buildIndex takes slot 0 of every group, skips groups whose name repeats, and numbers the rest
 * into an ImageList. findEntry maps a handle back to an entry, and decodeBitmap expands that
 * entry's one-byte pixels through a palette or a default level mapping. A table must be read and
 * indexed before its entries can be looked up or decoded.
 */
package app.chart;

import app.actions.Helpers;
import license.ChartCursor;
import license.ChartSource;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

public abstract class IconDecoder {
    /**
     * Group names are decoded byte for byte, since ISO-8859-1 maps each byte to exactly one
     * character.
     */
    public static final Charset latin1Charset = Charset.forName("ISO-8859-1");

    public static ImageList buildIndex(IconTable iconTable) {
        // Only slot 0 is ever selected, so a table with slotCount 0 is rejected.
        int selectedSlot = 0;
        int slotCount = iconTable.slotCount;
        if (selectedSlot < 0 || selectedSlot >= slotCount) {
            throw new IllegalArgumentException(
                    Helpers.appendInt(slotCount, "PC AFF990 selected slot 0 outside slotCount "));
        }
        ArrayList<ChartEntry> masterEntries = new ArrayList<ChartEntry>();
        ArrayList<Integer> resourceEntries = new ArrayList<Integer>();
        ArrayList<String> signatures = new ArrayList<String>();
        long decodedBitmapBytes = 0L;
        int duplicates = 0;
        for (IconGroup group : iconTable.groups) {
            if (selectedSlot >= group.slots.size()) {
                throw new IllegalStateException(
                        "PC AFF990 group " + group.id + " has " + group.slots.size()
                                + " icons, selected slot " + selectedSlot);
            }
            // Groups are deduplicated by name plus slot, so a group named A gives "A~0". A
            // repeated name is counted and skipped, so only the first group with that name gets an
            // entry.
            String signature = group.name.concat("~" + selectedSlot);
            if (signatures.contains(signature)) {
                duplicates++;
                continue;
            }
            IconSlot slot = group.slots.get(selectedSlot);
            if (slot == null || slot.bitmap == null) {
                throw new IllegalStateException(
                        "PC AFF990 group " + group.id + " selected slot " + selectedSlot
                                + " has no decoded 228DAE0 bitmap");
            }
            // Ids are assigned in insertion order from 0, and resourceEntries stores the same ids
            // in the same order, so handle n maps to chartId n.
            int chartId = masterEntries.size();
            signatures.add(signature);
            masterEntries.add(new ChartEntry(chartId, group.id, signature, slot));
            resourceEntries.add(chartId);
            // Counts every stored pixel byte, including bytes for any planes beyond the first.
            decodedBitmapBytes += slot.bitmap.pixels.length;
        }
        return new ImageList(iconTable.source, iconTable.groups.size(), duplicates,
                decodedBitmapBytes, masterEntries, resourceEntries);
    }

    public static ChartEntry findEntry(int handle, ImageList imageList) {
        // An out-of-range handle or a null list gives null rather than an exception; a stored id
        // of -1 also means no entry.
        if (imageList == null || handle < 0 || handle >= imageList.resourceEntries.size()) {
            return null;
        }
        int chartId = imageList.resourceEntries.get(handle);
        if (chartId == -1) {
            return null;
        }
        // Linear search by id; with ids from buildIndex, the match is the entry at position
        // chartId.
        for (ChartEntry entry : imageList.masterEntries) {
            if (entry.chartId == chartId) {
                return entry;
            }
        }
        return null;
    }

    public static ImageSlot decodeBitmap(ChartEntry entry, IconPalette palette) {
        if (entry == null) {
            throw new IllegalArgumentException(
                    "PC B22FE0 master image entry is required");
        }
        IconSlot slot = entry.owner;
        int chartId = entry.chartId;
        BitmapInfo bitmap = slot.bitmap;
        if (bitmap == null) {
            throw new IllegalArgumentException(
                    "PC B22FE0 master entry " + chartId
                            + " has no decoded 228DAE0 bitmap");
        }
        int width = bitmap.width;
        int height = bitmap.height;
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(
                    "PC B22FE0 rejected empty bitmap size " + width + 'x' + height
                            + " for master " + chartId);
        }
        float scale = 1.0f;
        if (Float.isNaN(scale) || Float.isInfinite(scale)) {
            throw new IllegalArgumentException(
                    "PC B22FE0 rejected invalid scale " + scaleLabel() + " for master " + chartId);
        }
        int format = bitmap.format;
        if (format == 1) {
            throw new IllegalArgumentException(
                    Helpers.appendInt(chartId,
                            "PC B22FE0 current QImage builder reads one byte per pixel; "
                                    + "packed format 1 is not present in the current ANY009 icon "
                                    + "masters and is not expanded without a confirmed PC "
                                    + "expansion branch. master="));
        }
        // Only formats 0 and 128 are decoded, both as one byte per pixel; format 1 is rejected
        // above with its own message.
        if (format != 0 && format != 128) {
            throw new IllegalArgumentException(String.format(Locale.US,
                    "PC B22FE0 rejected unsupported icon format 0x%02X", format));
        }
        // Only the first width*height bytes are used, so data for additional planes is left
        // unread; fewer bytes than that is an error.
        int pixelCount = width * height;
        byte[] pixels = bitmap.pixels;
        if (pixels.length < pixelCount) {
            throw new IllegalArgumentException(
                    "PC B22FE0 needs " + pixelCount + " one-byte pixels but bitmap has "
                            + pixels.length);
        }
        int[] colors = new int[pixelCount];
        for (int index = 0; index < pixelCount; index++) {
            // Masking turns the signed byte into 0..255 before the lookup, so byte -1 becomes 255.
            int value = pixels[index] & 0xFF;
            colors[index] = palette == null
                    ? ChartUtils.colorToLevel(value) : palette.mapIndex(value);
        }
        // Records which mapping produced the colours: the palette's label, or a fixed label for
        // the default level mapping.
        String source = palette == null ? "legacyB27900" : palette.label();
        return new ImageSlot(chartId, entry.groupIndex, entry.path, format, width, height,
                bitmap.anchorX, bitmap.anchorY, width, height, false, colors, source,
                slot.offset, bitmap.offset);
    }

    public static IconTable readIconMaster(ChartSource source, ChartHeader2 header, String path) {
        // The table starts at the header's base offset plus its object value 88, added with
        // checked arithmetic; an offset equal to the source length is accepted.
        int tableOffset = ChartHeaders.checkedAdd(header.baseOffset, header.objectValue(88),
                "PC 22830D0 base+object+0x58");
        long length = source.length();
        if (tableOffset < 0 || tableOffset > length) {
            throw new IllegalArgumentException(
                    "PC 22971B0 table offset outside source: offset=" + tableOffset
                            + " bytes=" + length);
        }
        ByteReader reader = new ByteReader(source, length);
        if (tableOffset < 0 || tableOffset > length) {
            throw new IllegalStateException(
                    "PC 22971B0 icon master seek outside source: target=" + tableOffset
                            + " bytes=" + length);
        }
        // Both the reader's position and the underlying cursor are moved to the table start, so
        // later reads and recorded offsets agree; the cast requires the reader's source to be a
        // ChartCursor.
        reader.position = tableOffset;
        ((ChartCursor) reader.source).seek(tableOffset);
        int rawVersion = header.chartVersion & 0xFFFF;
        int sizeBytes;
        int slotCount;
        int expectedGroups;
        // Version 12 and later store a size field before the slot and group counts. Older tables
        // omit it, and the size is derived as 36 plus 8 per slot, so 4 slots give 68.
        if (rawVersion >= 12) {
            sizeBytes = reader.readInt();
            slotCount = reader.value();
            expectedGroups = reader.readInt();
        } else {
            slotCount = reader.value();
            expectedGroups = reader.readInt();
            sizeBytes = 36 + slotCount * 8;
        }
        // Group counts, like per-group icon counts below, are capped at 100000 before any list is
        // sized from them.
        if (expectedGroups < 0 || expectedGroups > 100000) {
            throw new IllegalStateException(String.format(Locale.US,
                    "PC 22971B0 rejected icon group count %d above 0x%X", expectedGroups, 100000));
        }
        ArrayList<IconGroup> groups = new ArrayList<IconGroup>(Math.max(0, expectedGroups));
        for (int group = 0; group < expectedGroups; group++) {
            int groupOffset = reader.position;
            int length2 = reader.value();
            // A length of 255 or more is an escape: the real length follows as an unsigned short,
            // which allows names up to 65535 bytes.
            if (length2 >= 255) {
                length2 = reader.readUnsignedShort();
            }
            String name = length2 == 0 ? ""
                    : new String(reader.readBytes(length2, "PC 227CF50 icon string"), latin1Charset);
            name = name.trim();
            int actualCount = reader.readInt();
            if (actualCount < 0 || actualCount > 100000) {
                throw new IllegalStateException(String.format(Locale.US,
                        "PC 22971B0 rejected icon definition count %d above 0x%X at group %d",
                        actualCount, 100000, group));
            }
            ArrayList<IconSlot> slots = new ArrayList<IconSlot>(Math.max(0, actualCount));
            // This first pass records only each slot's position and size; bitmaps are attached in
            // the second pass.
            for (int slot = 0; slot < actualCount; slot++) {
                int order = reader.position;
                int width = reader.readInt();
                int height = reader.readInt();
                slots.add(new IconSlot(slot, order, height, width, null));
            }
            // Each group must define at least slotCount slots, because the bitmap pass reads
            // slotCount bitmaps per group and replaces slots by index.
            if (actualCount < slotCount) {
                throw new IllegalStateException("PC 22971B0 icon count " + actualCount
                        + " below slot count " + slotCount + " at group " + group);
            }
            groups.add(new IconGroup(group, groupOffset, name, slots));
        }
        int pixelDataOffset = reader.position;
        int bitmapCount = 0;
        long decodedBytes = 0L;
        // Bitmap records follow all group definitions back to back, group by group and slot by
        // slot; slots at or beyond slotCount keep a null bitmap.
        for (int group = 0; group < groups.size(); group++) {
            IconGroup entryGroup = groups.get(group);
            ArrayList<IconSlot> decodedSlots = new ArrayList<IconSlot>(entryGroup.slots);
            for (int slot = 0; slot < slotCount; slot++) {
                int bitmapOffset = reader.position;
                int formatFlags = reader.value();
                int sizeWidth = reader.readUnsignedShort();
                int sizeHeight = reader.readUnsignedShort();
                int anchorX = reader.readUnsignedShort();
                int anchorY = reader.readUnsignedShort();
                int planes = reader.value();
                if (planes < 0 || sizeWidth < 0 || sizeHeight < 0) {
                    throw new IllegalArgumentException("negative icon bitmap dimension");
                }
                int format = formatFlags & 0xFF;
                int bytesNeeded;
                // Format 1 stores rows in 16-pixel words of two bytes per plane, so width 20,
                // height 10 and one plane give 2 words times 20 = 40 bytes. Formats 0 and 128 use
                // one byte per pixel per plane, so 32x32 with one plane needs 1024.
                if (format == 1) {
                    bytesNeeded = (int) Math.min((long) ((sizeWidth + 15) / 16) * (planes * 2 * sizeHeight),
                            Integer.MAX_VALUE);
                } else if (format == 0 || format == 128) {
                    bytesNeeded = (int) Math.min((long) planes * sizeWidth * sizeHeight,
                            Integer.MAX_VALUE);
                } else {
                    throw new IllegalArgumentException(String.format(Locale.US,
                            "unsupported PC icon bitmap format 0x%02X", format));
                }
                // Any bitmap needing more than 16 MiB is rejected before its bytes are read.
                if (bytesNeeded > 16777216) {
                    throw new IllegalStateException(String.format(Locale.US,
                            "PC 228DAE0 icon bitmap exceeds limits: group=%d slot=%d "
                                    + "format=0x%02X planes=%d size=%dx%d bytes=%d",
                            entryGroup.id, slot, format, planes, sizeWidth, sizeHeight, bytesNeeded));
                }
                byte[] pixels = reader.readBytes(bytesNeeded, "PC 228DAE0 icon pixels");
                BitmapInfo bitmap = new BitmapInfo(bitmapOffset, formatFlags, sizeWidth,
                        sizeHeight, anchorX, anchorY, planes, pixels);
                // The new slot keeps the index, offset and size from the first pass and adds the
                // bitmap. The copied list replaces the group only once all its bitmaps are read.
                IconSlot old = decodedSlots.get(slot);
                decodedSlots.set(slot, new IconSlot(old.index, old.offset, old.height, old.width, bitmap));
                bitmapCount++;
                decodedBytes += bitmap.pixels.length;
            }
            groups.set(group, new IconGroup(entryGroup.id, entryGroup.offset, entryGroup.name, decodedSlots));
        }
        // The reader's final position marks where the pixel data ends; a null path is stored as an
        // empty string.
        int pixelDataEnd = reader.position;
        return new IconTable(tableOffset, rawVersion, sizeBytes, slotCount, expectedGroups,
                pixelDataOffset, pixelDataEnd, bitmapCount, decodedBytes, groups,
                path == null ? "" : path);
    }

    /**
     * Formats the scale with three decimals under Locale.US; with the scale fixed at 1.0 the label
     * is "1.000".
     */
    public static String scaleLabel() {
        float scale = 1.0f;
        if (Float.isNaN(scale)) {
            return "missing-PC-AD53F0-scale-binding";
        }
        if (Float.isInfinite(scale)) {
            return "inf";
        }
        return String.format(Locale.US, "%.3f", scale);
    }
}
