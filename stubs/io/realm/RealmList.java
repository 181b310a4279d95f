// Stand-in for Realm's RealmList (io.realm): a plain serializable list held by a stored object.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
