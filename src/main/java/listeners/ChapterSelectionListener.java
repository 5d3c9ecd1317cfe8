package listeners;

/**
 * Told by the chapter picker which chapter was chosen.
 */
public interface ChapterSelectionListener {
    void onChapterSelected(int chapter);
}
