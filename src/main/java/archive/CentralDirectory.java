/*
 * Central-directory file header that adds a disk start number, attributes, raw and extra data, a
 * stored offset, a comment and flags to FileHeader. Two instances are equal when they are the same
 * class, have equal names and resolve to the same offset, and hashCode uses those same two values.
 */
package archive;

import j$.util.Objects;

public class CentralDirectory extends FileHeader {

    private int attributes;
    private int diskStartNumber;
    private byte[] rawData;
    private byte[] extraData;
    private long offsetValue;
    private String comment;
    private int flags = 0;

    public CentralDirectory() {
        setHeaderType(headers.HeaderType.CENTRAL_DIRECTORY);
    }

    // Prefers the locator's offset when one is present
    private long offsetOf(CentralDirectory other) {
        return other.getLocator() != null ? other.getLocator().getOffset() : other.getOffsetValue();
    }

    public int getDiskStartNumber() {
        return this.diskStartNumber;
    }

    public byte[] getExtraData() {
        return this.extraData;
    }

    public long getOffsetValue() {
        return this.offsetValue;
    }

    public void setDiskStartNumber(int diskStartNumber) {
        this.diskStartNumber = diskStartNumber;
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public void setOffsetValue(long offsetValue) {
        this.offsetValue = offsetValue;
    }

    public void setAttributes(int attributes) {
        this.attributes = attributes;
    }

    /**
     * The offset resolves to the locator's offset when a locator is present, otherwise to
     * offsetValue. For example, an entry with a locator at offset 100 equals one with no locator
     * and offsetValue 100, provided the names match.
     */
    @Override
    public boolean equals(Object otherElement) {
        if (this == otherElement) {
            return true;
        }

        if (otherElement == null || this.getClass() != otherElement.getClass()) {
            return false;
        }

        if (!super.equals(otherElement)) {
            return false;
        }

        CentralDirectory that = (CentralDirectory) otherElement;

        if (this.offsetOf(this) == this.offsetOf(that)) {
            return true;
        }

        return false;
    }

    /**
     * Hashes the name and the resolved offset, the same values that equals compares, so equal
     * instances hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.getName(), this.offsetOf(this));
    }

    /**
     * Returns just the name, so it returns null when no name was set.
     */
    @Override
    public String toString() {
        return this.getName();
    }
}
