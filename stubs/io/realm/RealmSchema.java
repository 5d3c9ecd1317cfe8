// Stand-in for io.realm.RealmSchema (Realm Java): the class names a realm holds (simple class name,
// or the name given by @RealmClass(name = ...)).
package io.realm;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class RealmSchema {
    private final Set<String> classNames;

    RealmSchema(Set<String> classNames) {
        this.classNames = Collections.unmodifiableSet(new LinkedHashSet<>(classNames));
    }

    public boolean contains(String className) {
        return classNames.contains(className);
    }
}
