/*
 * Untyped Function that maps a value to its name: kind 0 casts it to File and returns getName(),
 * and any other kind reads an ArchiveEntry's name field.
 */
package license;

import java.io.File;
import java.util.function.Function;

import app.userdata.ArchiveEntry;

public final class NameExtractor implements Function {

    public final int kind;

    public NameExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        switch (kind) {
            case 0:
                return ((File) value).getName();
            default:
                return ((ArchiveEntry) value).name;
        }
    }

}
