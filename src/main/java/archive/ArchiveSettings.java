/*
 * Mutable settings holder for an archive: a file, a verbose flag, a stopped flag, and holder
 * objects for the entry index, options, stats and extras, each reached through a getter and a
 * setter.
 */
package archive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArchiveSettings implements Cloneable {

    private boolean verbose;
    private File file;
    private List entryList;
    private List childList;
    private Options defaultOptions;
    private EntryIndex index;
    private Settings options;
    private Stats stats;
    private Extras extras;
    private boolean stopped;
    private long timestamp;

    /**
     * Creates every holder and list up front, so the getters return non-null objects until a
     * setter replaces them; file stays null and timestamp starts at -1.
     */
    public ArchiveSettings() {
        this.entryList = new ArrayList();
        this.childList = new ArrayList();
        this.defaultOptions = new Options();
        this.index = new EntryIndex();
        this.options = new Settings();
        this.stats = new Stats();
        this.extras = new Extras();
        this.stopped = false;
        this.timestamp = -1L;
    }

    public EntryIndex getIndex() {
        return this.index;
    }

    public Settings getOptions() {
        return this.options;
    }

    public Stats getStats() {
        return this.stats;
    }

    /**
     * Uses Object.clone, which makes a shallow copy: the clone shares the same index, options,
     * stats, extras and lists as the original, so changing one of those objects through either
     * copy affects both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Extras getExtras() {
        return this.extras;
    }

    public File getFile() {
        return this.file;
    }

    public boolean isVerbose() {
        return this.verbose;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public void setIndex(EntryIndex index) {
        this.index = index;
    }

    public void setOptions(Settings options) {
        this.options = options;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setStats(Stats stats) {
        this.stats = stats;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
