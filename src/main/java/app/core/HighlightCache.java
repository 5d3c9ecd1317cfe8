/*
 * Caches one Meaning per book, chapter and verse in a LongSparseArray keyed by a packed 64-bit
 * number, and raises a changed flag on every write, which consumeChanged reads and clears. A null
 * put is stored as a shared marker, so contains reports the verse as cached while get returns
 * null.
 */
package app.core;

import android.util.LongSparseArray;

import app.model.Meaning;

public enum HighlightCache {
  INSTANCE;
  private final LongSparseArray entries = new LongSparseArray();
  private static final Meaning emptyMarker = new Meaning(0, false, "", "");
  private volatile boolean changed = false;

  /**
   * Keeps the low 16 bits of each part: verse in bits 0-15, chapter in 16-31, book in 32-47.
   * Example: (1, 2, 3) gives 4295098371; a part of 65537 collides with 1.
   */
  private long packKey(int b, int c, int v) {
    return ((long) v & 0xFFFFL) | (((long) c & 0xFFFFL) << 16) | (((long) b & 0xFFFFL) << 32);
  }
  public void put(int bookNumber, int chapterNumber, int verseNumber, Meaning result) {
    long key = packKey(bookNumber, chapterNumber, verseNumber);
     entries.put(key, result == null ? emptyMarker : result);
     changed = true;
  }

  public boolean contains(int bookNumber, int chapterNumber, int verseNumber) {
  long key = packKey(bookNumber, chapterNumber, verseNumber);
    return entries.indexOfKey(key) >= 0;
  }

  public Meaning get(int bookNumber, int chapterNumber, int verseNumber) {
  long key = packKey(bookNumber, chapterNumber, verseNumber);
    Meaning result = (Meaning) entries.get(key);
    return result == emptyMarker ? null : result;

  }

  public void remove(int bookNumber, int chapterNumber, int verseNumber) {
    long key = packKey(bookNumber, chapterNumber, verseNumber);
    entries.remove(key);
    changed = true;
  }

   public boolean consumeChanged() {
    boolean result = changed;
    changed = false;
    return result;
  }


  /**
   * Edits the cached Meaning in place when one exists; a missing entry or the marker is replaced
   * by a new Meaning.
   */
  public void update(int bookNumber, int chapterNumber, int verseNumber, int color, boolean flag, String title, String note) {
   long key = packKey(bookNumber, chapterNumber, verseNumber);
    Meaning result = (Meaning) entries.get(key);
     if (result == null || result == emptyMarker) {
       result = new Meaning(color, flag, title, note);
      entries.put(key, result);
     } else {
      result.setColor(color);
      result.setFavorite(flag);
      result.setNote(title);
      result.setDate(note);
     }
   changed = true;
  }
}
