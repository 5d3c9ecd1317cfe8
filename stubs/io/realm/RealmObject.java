// Stand-in for io.realm.RealmObject (Realm Java): base class a model class may extend.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
