/*
 * Abstract base for archive entry headers, holding per-entry metadata such as the name, version,
 * method, sizes, offset, timestamp, disk number, encryption state with its cipher and mode,
 * locator, extra data and child entries. Everything is read and written through plain getters and
 * setters. FileHeader's own equals compares only names, and subclasses such as CentralDirectory
 * add further checks.
 */
package archive;

import java.util.List;

import crypto.Cipher;
import crypto.Mode;

public abstract class FileHeader extends Entry {

    private int method;
    private byte[] data;
    private Cipher cipher;
    private long timestamp;
    private int diskNumber;
    private int version;
    private String name;
    private boolean complete;
    private boolean directory;
    private Locator locator;
    private ExtraField extraField;
    private boolean encrypted;
    private List children;
    private boolean signed;
    /**
     * size, rawSize and offset start at 0 and mode at Mode.NONE, while the other references start
     * null.
     */
    private long size = 0;
    private long rawSize = 0;
    private long offset = 0L;
    private Mode mode = Mode.NONE;

    public void setVersion(int version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDiskNumber(int diskNumber) {
        this.diskNumber = diskNumber;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * setExtra stores raw bytes that are read back through getData; the separate extraField is set
     * through setExtraField.
     */
    public void setExtra(byte[] data) {
        this.data = data;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setLocator(Locator locator) {
        this.locator = locator;
    }

    public ExtraField getExtraField() {
        return this.extraField;
    }

    public long getRawSize() {
        return this.rawSize;
    }

    public Cipher getCipher() {
        return this.cipher;
    }

    public long getSize() {
        return this.size;
    }

    /**
     * Returns false for null or for any argument that is not a FileHeader; otherwise it compares
     * only the names, so sizes, offsets and flags play no part.
     */
    @Override
    public boolean equals(Object otherElement) {
        if (otherElement == null) {
            return false;
        } else if (!(otherElement instanceof FileHeader)) {
            return false;
        } else {
            FileHeader otherHeader = (FileHeader) otherElement;
            return this.getName().equals(otherHeader.getName());
        }
    }

    public Mode getMode() {
        return this.mode;
    }

    /**
     * Starts null and changes only through setChildren.
     */
    public List getChildren() {
        return this.children;
    }

    public int getVersion() {
        return this.version;
    }

    public String getName() {
        return this.name;
    }

    public byte[] getData() {
        return this.data;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public long getOffset() {
        return this.offset;
    }

    public Locator getLocator() {
        return this.locator;
    }

    public boolean isDirectory() {
        return this.directory;
    }

    public boolean isSigned() {
        return this.signed;
    }

    public boolean isComplete() {
        return this.complete;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public void setExtraField(ExtraField extraField) {
        this.extraField = extraField;
    }

    public void setRawSize(long rawSize) {
        this.rawSize = rawSize;
    }

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setChildren(List children) {
        this.children = children;
    }
}
