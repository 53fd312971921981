/*
 * Describes one CHART source found by the scan: the file, its name and path, its length, loader
 * and layer, and its header texts. The constructor rejects negative lengths, trims every text and
 * turns null into empty. sourcePath and displayName fall back to the File object when the stored
 * path or name is empty, and to empty or '-' when there is no File.
 */
package app.chart.cache;

import app.actions.SourceHolder;

import java.io.File;
import java.util.Locale;

/** One CHART source found by the scan, with its header metadata. */
public final class ChartFile {
    public final File file;
    public final String fileName, filePath, type, title, description, code, header, rawText, extra;
    public final long length;
    public final boolean external;
    public final ChartLoader loader;
    public final SourceHolder layer;
    public ChartFile(File root,String name,String path,long length,boolean external,ChartLoader loader,String type,String title,String description,String code,String header,String rawText,String extra,SourceHolder layer){
        // The length check runs before any field is assigned, so a rejected call leaves nothing
        // half built.
        if(length<0) throw new IllegalArgumentException("Negative CHART source length");
        this.file = root;
        this.fileName = trimOrEmpty(name);
        this.filePath = trimOrEmpty(path);
        this.length = length;
        this.external = external;
        this.loader = loader;
        this.layer = layer;
        // Upper-casing with Locale.US gives the same result on every device locale, for example
        // with the Turkish dotless i.
        this.type = trimOrEmpty(type).toUpperCase(Locale.US);
        this.title=trimOrEmpty(title);
        this.description=trimOrEmpty(description);
        this.code=trimOrEmpty(code);
        this.header=trimOrEmpty(header);
        this.rawText=trimOrEmpty(rawText);
        this.extra=trimOrEmpty(extra);
    }
    public static String trimOrEmpty(String value) { return value == null ? "" : value.trim(); }
    public final String sourcePath() { return filePath.length() != 0 ? filePath : file == null ? "" : file.getAbsolutePath(); }
    public final String displayName() { return fileName.length() != 0 ? fileName : file == null ? "-" : file.getName(); }
}
