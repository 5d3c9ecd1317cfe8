// Stand-in for io.realm.RealmResults (Realm Java): the objects a RealmQuery found, in query order.
// Unlike real Realm it is a snapshot taken when the query ran; the objects in it are the stored
// ones, so reading them shows later committed changes to those objects.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = new ArrayList<>(items);
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }
}
