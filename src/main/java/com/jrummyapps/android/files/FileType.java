package com.jrummyapps.android.files;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jrummyapps.android.util.FileUtils;

import java.io.File;

/**
 * Maps file extensions to coarse categories. An extension may appear under several types, such as
 * "apk" in both APK and ARCHIVE, and get() returns the first match in declaration order.
 * Reordering the constants therefore changes the results.
 */
public enum FileType implements Parcelable {

    PDF("pdf"),
    SVG("svg"),
    APK("apk"),
    JAR("jar"),
    SEVENZIP("7z", "7zip"),
    ZIP("z01", "z02", "z03", "z04", "z05", "zip"),
    RAR("r01", "r02", "r03", "r04", "r05", "rar"),
    TAR("bz2", "lz", "lzma", "tar", "gz", "taz", "tbz", "tgz", "tlz", "txz"),
    FONT("eot", "fnt", "font", "otf", "ttc", "ttf", "woff"),
    EBOOK("azw", "azw3", "cbr", "cbz", "epub", "fb2", "iba", "ibooks", "lit", "mobi"),
    AUDIO("3ga", "aac", "aiff", "amr", "cda", "dvf", "flac", "gpx", "logic", "m4a", "m4b",
      "m4p", "midi", "mp3", "ogg", "pcm", "snd", "sng", "uax", "vlc", "wav", "wma", "wpl"),
    VIDEO("264", "3g2", "3gp", "asf", "asx", "avi", "bik", "dash", "dvr", "flv", "h264", "m2t",
      "m2ts", "m4v", "mkv", "mod", "mov", "movie", "mp4", "mpeg", "mpeg-4", "mpg", "mswmm",
      "mts", "ogv", "prproj", "rec", "rmvb", "sfm", "tod", "tp", "ts", "vob", "webm", "wmv"),
    BITMAP("bmp", "dib", "dng", "dt2", "emf", "gif", "ico", "icon", "jpeg", "jpg",
      "map", "pcx", "pic", "png", "psd", "raw", "tga", "thm", "tif", "tiff", "wbmp", "wdp", "webp", "yuv"),
    CAMERA("arw", "cr2", "crw", "dcr", "dng", "fpx", "mrw", "nef", "orf", "pcd", "ptx", "raf",
      "raw", "rw2"),
    VECTOR("ai", "cdr", "csh", "drw", "emz", "odg", "pic", "sda", "svg", "swf", "wmf"),
    MSWORD("doc", "docm", "docx", "docxml", "dot", "dotm", "dotx", "mcw", "wps"),
    MSEXCEL("xl", "xls", "xlsb", "xlsm", "xlsx", "xlt", "xlthtml", "xltm", "xltx", "xlw"),
    MSPOWERPOINT("pot", "pps", "ppt", "pptx", "pptm", "potx", "potm", "pps", "ppsx", "ppsm"),
    ARCHIVE(
      "001", "002", "003", "004", "005", "006", "007", "008", "009", "010", "7z", "7zip",
      "a00", "a01", "a02", "a03", "a04", "a05", "ace", "air", "apk", "arc", "arj", "asec", "bar",
      "c00", "c01", "c02", "c03", "cab", "cbr", "cbz", "cso", "deb", "dlc", "gz", "gzip",
      "hqx", "inv", "ipa", "isz", "jar", "msu", "MSU", "nbh", "pak",
      "r00", "r01", "r02", "r03", "r04", "r05", "r06", "r07", "r08", "r09", "r10", "rar",
      "rpm", "sis", "sit", "sitd", "sitx", "tar", "tgz", "tgz", "webarchive", "xap",
      "z01", "z02", "z03", "z04", "z05", "zip"
    ),
    WEB("cfm", "htaccess", "htm", "html", "phtml", "rss", "xhtm", "xhtml", "xml"),
    EXECUTABLE("bin", "exe", "prg"),
    DATABASE("accdb", "cdb", "db", "dbf", "dsn", "frm", "mdb", "sdb", "sql", "sqlite", "sqlitedb"),
    DISK("cif", "cso", "disc", "dmg", "dsk", "img", "iso", "omg", "sdi", "toast", "vcd", "vdi"),
    SYS("bashrc", "cfg", "cnf", "conf", "config", "dat", "inf", "ini", "ins", "prf",
      "prop", "properties", "sys", "system"),
    SHELL("bsh", "rc", "sh"),
    SOURCE(
      "actionscript", "as", "bas", "bash", "bat", "bsh", "c", "c#", "c++", "cbl", "cc", "ccp", "ccs",
      "cfm", "cgi", "chh", "cls", "cmd", "cob", "cobol", "coffee", "cp", "cpp", "cs", "css", "dif",
      "diff", "for", "h", "java", "js", "json", "ksh", "less", "lisp", "lsp", "lua", "make", "pas",
      "perl", "php", "pl", "prl", "py", "rb", "scpt", "sh", "smali", "vb", "vbs"
    ),
    SPREADSHEET("csv", "gsheet", "nb", "numbers", "ods", "sdc", "sxc", "xls", "xlsm", "xlsx"),
    DOCUMENT(
      "abw", "aww", "chm", "cnt", "dbx", "djvu", "doc", "docm", "docx", "dot", "dotm", "dotx",
      "eml", "epub", "ind", "indd", "key", "keynote", "mht", "mpp", "mpt", "odf", "ods", "odt",
      "ott", "oxps", "pages", "pdf", "pmd", "pot", "potx", "pps", "ppsx", "ppt", "pptm", "pptx",
      "prn", "prproj", "pub", "pwi", "rep", "rtf", "sdd", "sdw", "shs", "snp", "sxw", "tpl",
      "vsd", "wlmp", "wpd", "wps", "wri", "xps"
    ),
    TEXT(
      "alx", "application", "asp", "csv", "eng", "htm", "html", "ini",
      "jad", "log", "lrc", "lst", "nfo", "opml", "plist", "pts",
      "reg", "rep", "rtf", "srt", "sub", "tbl", "text", "txt", "xml", "xsd", "xls", "xslt"
    ),
    FOLDER,
    UNKNOWN;

    public static final Parcelable.Creator<FileType> CREATOR = new Parcelable.Creator<FileType>() {
        @Override
        public FileType createFromParcel(Parcel source) {
            // The enum is parcelled by ordinal. Inserting or reordering constants breaks any
            // parcel written under the old order.
            return FileType.values()[source.readInt()];
        }

        @Override
        public FileType[] newArray(int size) {
            return new FileType[size];
        }
    };

    /** All of the extensions belonging to this file type. */
    public final String[] extensions;

    /**
     * FOLDER and UNKNOWN get an empty array, so they never match by extension.
     */
    FileType(String... extensions) {
        this.extensions = extensions;
    }

    /**
     * Get the FileType based on the filename of the file.
     *
     * @return the matching FileType
     */
    public static FileType get(FileProxy proxy) {
        // Directories are always FOLDER whatever their name. Otherwise the type is decided by
        // extension alone.
        return proxy.isDirectory()
          ? FileType.FOLDER
          : FileType.get(FileUtils.getExtension(proxy.getName()));
    }

    /**
     * Get the FileType based on the filename of the file.
     *
     * @return the matching FileType
     */
    public static FileType get(File file) {
        return file.isDirectory()
          ? FileType.FOLDER
          : FileType.get(FileUtils.getExtension(file));
    }

    /**
     * Get the FileType based on the extension.
     *
     * @param extension a file extension
     * @return the matching FileType
     */
    public static FileType get(String extension) {
        // Because UNKNOWN.isType always returns true and UNKNOWN is declared last, this loop never
        // runs past the end without a match.
        for (FileType type : FileType.values()) {
            if (type.isType(extension)) return type;
        }
        return FileType.UNKNOWN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Performs a test to see if the file is this type
     *
     * @return True if this is the type of file
     */
    public boolean isType(FileProxy file) {
        // For a non-folder type, a directory whose name has a matching extension still returns
        // true.
        return (this == FileType.FOLDER && file.isDirectory())
          || isType(FileUtils.getExtension(file.getName()));
    }

    /**
     * Performs a test to see if the file is this type
     *
     * @return True if this is the type of file
     */
    public boolean isType(LocalFile file) {
        return (this == FileType.FOLDER && file.isDirectory())
          || isType(FileUtils.getExtension(file.getName()));
    }

    /**
     * Performs a test to see if the file is this type
     *
     * @return True if this is the type of file
     */
    public boolean isType(File file) {
        return (this == FileType.FOLDER && file.isDirectory())
          || isType(FileUtils.getExtension(file.getName()));
    }

    /**
     * Performs a test to see if the extension is this type
     *
     * @return True if this is the type of file
     */
    public boolean isType(String extension) {
        // Input is lower-cased before matching, so the upper-case "MSU" entry in ARCHIVE can never
        // match. "msu" already covers it.
        if (!TextUtils.isEmpty(extension)) {
            extension = extension.toLowerCase();
            if (this.extensions != null && this.extensions.length > 0) {
                for (String type : extensions) {
                    if (extension.equals(type)) {
                        return true;
                    }
                }
            }
        }
        // UNKNOWN matches every extension, including null and empty. Every other type returns
        // false for null or empty.
        return this == FileType.UNKNOWN;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
}
