package app.model;

import io.realm.RealmObject;

/**
 * A heading of an extras realm ("<code>.extras", module ExtrasRealmModule), shown above its verse:
 * book "jerusalemEntendimi", chapter "vestidurVoluntar", verse "todopoPascua", text
 * "clamaranVosotros".
 */
public class NoteEntry extends RealmObject {
    private int jerusalemEntendimi;
    private int vestidurVoluntar;
    private int todopoPascua;
    private String clamaranVosotros;

    public NoteEntry() {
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

    public String getText() {
        return clamaranVosotros;
    }

    public void setText(String text) {
        this.clamaranVosotros = text;
    }
}
