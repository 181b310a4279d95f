// Stand-in for Realm's RealmObject (io.realm): stored objects are kept as plain Java objects, serialized to the file.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {
}
