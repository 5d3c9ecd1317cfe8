package listeners;

/**
 * Told by the verse dialog when the note of a verse was saved or cleared: the verse number, the
 * note ("" once cleared) and an extra text. The screens that open the dialog implement it.
 */
public interface VerseSelectionListener {
    void onVerseChanged(int verse, String note, String extra);
}
