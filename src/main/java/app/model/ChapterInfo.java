package app.model;

import android.text.Spanned;

/**
 * One verse as the screens show it: where it is (book number, chapter, verse), its text (plain and
 * as rendered HTML), the chapter heading and commentary that the extras realm gives it, and the
 * reader's own mark on it (colour, favourite, note and the note's date). Built by VerseRepository
 * and the search screen from the realm rows; never stored itself.
 */
public class ChapterInfo {
    private int id;
    private int book;
    private int chapter;
    private int verse;
    private String text;
    private Spanned spannedText;
    private String extra;
    private Spanned spannedExtra;
    private String heading;
    private int color;
    private boolean favorite;
    private String remark = "";
    private String date;

    public ChapterInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBook() {
        return book;
    }

    public void setBook(int book) {
        this.book = book;
    }

    /** Same as getBook. */
    public int getBookId() {
        return book;
    }

    /** Same as getBook. */
    public int getBookNumber() {
        return book;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    /** Same as getChapter. */
    public int getChapterNumber() {
        return chapter;
    }

    public int getVerse() {
        return verse;
    }

    public void setVerse(int verse) {
        this.verse = verse;
    }

    /** Same as getVerse. */
    public int getVerseNumber() {
        return verse;
    }

    /** Same as getVerse: the row number in a chapter list. */
    public int getNumber() {
        return verse;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Same as getText. */
    public String getVerseText() {
        return text;
    }

    public Spanned getSpannedText() {
        return spannedText;
    }

    public void setSpannedText(Spanned spannedText) {
        this.spannedText = spannedText;
    }

    /** Same as setSpannedText (a search hit with its matches marked). */
    public void setSpanned(Spanned spanned) {
        this.spannedText = spanned;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /** The commentary as plain text. */
    public String getExtraText() {
        return extra;
    }

    public void setSpannedExtra(Spanned spannedExtra) {
        this.spannedExtra = spannedExtra;
    }

    /** The commentary, rendered when it was given as HTML, otherwise as plain text. */
    public CharSequence getExtra() {
        return spannedExtra != null ? spannedExtra : extra;
    }

    /** Same as getExtra. */
    public CharSequence getComment() {
        return getExtra();
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getHeading() {
        return heading;
    }

    /** Same as getHeading. */
    public String getHeader() {
        return heading;
    }

    /** Same as getHeading. */
    public String getLabel() {
        return heading;
    }

    public int getColorIndex() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Same as getColorIndex. */
    public int getHighlightColor() {
        return color;
    }

    /** Same as setColor. */
    public void setHighlightColor(int color) {
        this.color = color;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /** Same as isFavorite: favourites are shown in italics. */
    public boolean isBold() {
        return favorite;
    }

    /** The reader's note on the verse. */
    public String getNote() {
        return remark;
    }

    public void setNote(String note) {
        this.remark = note;
    }

    /** Same as setNote. */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    /** Same as getNote. */
    public String getTag() {
        return remark;
    }

    /** Same as setNote. */
    public void setTag(String tag) {
        this.remark = tag;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /** The date of the note. */
    public String getSecondaryTag() {
        return date;
    }
}
