package app.model;

/**
 * The reader's mark on one verse: highlight colour (0 = none), favourite flag, note and the note's
 * date. Made from a UserVerse row and kept in HighlightCache.
 */
public class Meaning {
    private int color;
    private boolean favorite;
    private String remark;
    private String date;

    public Meaning(int color, boolean favorite, String remark, String date) {
        this.color = color;
        this.favorite = favorite;
        this.remark = remark;
        this.date = date;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Same as getColor. */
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

    public String getRemark() {
        return remark;
    }

    /** Same as getRemark. */
    public String getNote() {
        return remark;
    }

    /** Same as getRemark. */
    public String getTag() {
        return remark;
    }

    public void setNote(String note) {
        this.remark = note;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
