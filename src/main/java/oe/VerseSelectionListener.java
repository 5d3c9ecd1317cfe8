package oe;

/**
 * Opens a verse in the reader: book name, chapter, book, verse, the book's chapter count, whether
 * it is the verse of the day (1) and where the request came from.
 */
public interface VerseSelectionListener {
    void onVerseSelected(String bookName, int chapterNumber, int bookNumber, int verseNumber, int chapterCount,
            int dailyFlag, String source);
}
