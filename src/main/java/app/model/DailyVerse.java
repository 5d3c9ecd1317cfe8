package app.model;

import io.realm.RealmObject;

/**
 * A verse of the "daily" realm (module DailyRealmModule), with how often it has been shown as the
 * verse of the day: id "haremosVarones", book "jerusalemEntendimi", chapter "vestidurVoluntar",
 * verse "todopoPascua", shown count "mandamienEntonces". The least shown ones are picked first.
 */
public class DailyVerse extends RealmObject {
    private int haremosVarones;
    private int jerusalemEntendimi;
    private int vestidurVoluntar;
    private int todopoPascua;
    private int mandamienEntonces;

    public DailyVerse() {
    }

    public int getId() {
        return haremosVarones;
    }

    public void setId(int id) {
        this.haremosVarones = id;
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

    public int getShownCount() {
        return mandamienEntonces;
    }

    public void setShownCount(int shownCount) {
        this.mandamienEntonces = shownCount;
    }
}
