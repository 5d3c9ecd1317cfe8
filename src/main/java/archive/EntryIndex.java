/*
 * Holds a replaceable entry list, empty at construction, alongside a cache created with it.
 */
package archive;

import java.util.ArrayList;
import java.util.List;

public class EntryIndex {

    private List entries;
    private Cache cache;

    public EntryIndex() {
        this.entries = new ArrayList();
        this.cache = new Cache();
    }

    public List getEntries() {
        return this.entries;
    }

    public void setEntries(List entries) {
        this.entries = entries;
    }
}
