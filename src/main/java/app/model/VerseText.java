package app.model;

import java.text.Normalizer;

import io.realm.RealmObject;

/**
 * A verse row of a text version's realm (module DefaultRealmModule). The field names are the ones
 * the realm queries name: book "jerusalemEntendimi", chapter "vestidurVoluntar", verse
 * "todopoPascua", text "clamaranVosotros", and "eternalmPondrela", the text without accents and
 * in lower case, which the searches also match.
 */
public class VerseText extends RealmObject {
    private int id;
    private int jerusalemEntendimi;
    private int vestidurVoluntar;
    private int todopoPascua;
    private String clamaranVosotros;
    private String eternalmPondrela;

    public VerseText() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    /** Stores the text and its accent-free, lower-case form that the searches match as well. */
    public void setText(String text) {
        this.clamaranVosotros = text;
        this.eternalmPondrela = text == null ? null : Normalizer
                .normalize(text, Normalizer.Form.NFKD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();
    }
}
