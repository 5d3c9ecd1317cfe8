/*
 * Plain Realm model in which each getter and setter reads or writes one field directly, with no
 * checks and no conversion. Callers use the getter names while the realm queries use the field
 * names, so renaming a field changes the stored schema. Remark and date start as empty strings
 * rather than null.
 */
package app.model;

import io.realm.RealmObject;

/**
 * The reader's mark on one verse, stored in the "user" realm (module UserRealmModule): id
 * "volvieTropas", book "jerusalemEntendimi", chapter "vestidurVoluntar", verse "todopoPascua",
 * highlight colour "confesaraExpiacion" (0 = none), favourite "tinieblBienave", note
 * "tierrasArroyos" ("" = none) and the note's date.
 */
public class UserVerse extends RealmObject {
    private int volvieTropas;
    private int jerusalemEntendimi;
    private int vestidurVoluntar;
    private int todopoPascua;
    private int confesaraExpiacion;
    private boolean tinieblBienave;
    /**
     * Starts as "" so that a new row reads as having no note.
     */
    private String tierrasArroyos = "";
    private String date = "";

    /**
     * Realm builds rows through this public no-argument constructor, so it has to stay.
     */
    public UserVerse() {
    }

    public int getId() {
        return volvieTropas;
    }

    public void setId(int id) {
        this.volvieTropas = id;
    }

    public int getBook() {
        return jerusalemEntendimi;
    }

    public void setBook(int book) {
        this.jerusalemEntendimi = book;
    }

    public int getChapter() {
        return vestidurVoluntar;
    }

    public void setChapter(int chapter) {
        this.vestidurVoluntar = chapter;
    }

    public int getVerse() {
        return todopoPascua;
    }

    public void setVerse(int verse) {
        this.todopoPascua = verse;
    }

    public int getColor() {
        return confesaraExpiacion;
    }

    public void setColor(int color) {
        this.confesaraExpiacion = color;
    }

    public boolean isFavorite() {
        return tinieblBienave;
    }

    public void setFavorite(boolean favorite) {
        this.tinieblBienave = favorite;
    }

    public String getRemark() {
        return tierrasArroyos;
    }

    /**
     * Nothing here turns null into "", so a caller that passes null stores null.
     */
    public void setRemark(String remark) {
        this.tierrasArroyos = remark;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
