package ValvoTo;

/** One entry of a remote directory listing. */
class SftpDirEntry {
    private final String longName, fileName, date;
    private final boolean directory, symLink;
    private final long size;

    SftpDirEntry(String longName, String fileName, boolean directory, boolean symLink, long size, String date) {
        this.longName = longName;
        this.fileName = fileName;
        this.directory = directory;
        this.symLink = symLink;
        this.size = size;
        this.date = date;
    }

    /** An entry whose kind is read from the "ls -l" style long name. */
    String getLongName() { return longName; }
    String getFileName() { return fileName; }
    boolean isDirectory() { return directory; }
    boolean isSymLink() { return symLink; }
    long getSize() { return size; }
    String getDate() { return date; }
}
