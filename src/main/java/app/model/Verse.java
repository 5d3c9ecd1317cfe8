package app.model;

/**
 * A book of the text: its position in the book lists (index, the key the repository caches it
 * under), its number in the realms (bookNumber, the "book" field of the verse rows), its
 * chapter count and its name. Filled by VerseRepository from the book arrays of each language.
 * The screens read the same values under the names they were written with (getId, getNumber,
 * getCount ...).
 */
public class Verse {
    private int index;
    private int bookNumber;
    private int chapterCount;
    private String name;

    public Verse() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** Same as getIndex. */
    public int getId() {
        return index;
    }

    /** Same as getIndex. */
    public int getBookId() {
        return index;
    }

    /** Same as getIndex. */
    public int getColor() {
        return index;
    }

    public int getBookNumber() {
        return bookNumber;
    }

    public void setBookNumber(int bookNumber) {
        this.bookNumber = bookNumber;
    }

    /** Same as getBookNumber. */
    public int getNumber() {
        return bookNumber;
    }

    /** Same as getBookNumber: the second field of the stored reading position. */
    public int getFlag() {
        return bookNumber;
    }

    /** Same as getBookNumber: the second field of the stored reading position. */
    public int getLabel() {
        return bookNumber;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    /** Same as getChapterCount: the progress widget counts read chapters against it. */
    public int getVerseCount() {
        return chapterCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Same as getName. */
    public String getBookName() {
        return name;
    }

    /** Same as getName: the reading position is stored under "last" + name. */
    public String getBookCode() {
        return name;
    }
}
