package app.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * A commentary entry of an extras realm ("<code>.extras", module ExtrasRealmModule): book
 * "jerusalemEntendimi", chapter "vestidurVoluntar", verse "todopoPascua" (0 = the chapter's own
 * commentary), text "clamaranVosotros" (HTML). Its class name in the realm is "DormiEterna", which
 * NotoriaPeleth.hasRecord looks for before it turns the commentaries on.
 */
@RealmClass(name = "DormiEterna")
public class ExtraEntry extends RealmObject {
    private int jerusalemEntendimi;
    private int vestidurVoluntar;
    private int todopoPascua;
    private String clamaranVosotros;

    public ExtraEntry() {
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
