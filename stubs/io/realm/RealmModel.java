// Stand-in for io.realm.RealmModel (Realm Java): marker interface a model class may implement.
// The stand-in store also takes plain classes; it reads and writes their fields by reflection.
package io.realm;

public interface RealmModel {
}
