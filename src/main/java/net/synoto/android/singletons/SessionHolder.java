/*
 * Lazily creates a shared WalletDao on first access, rechecking the field inside a lock on the
 * WalletDao class.
 */
package net.synoto.android.singletons;

import net.synoto.android.wallet.WalletDao;

public class SessionHolder {

    private static WalletDao instance = null;


    public static WalletDao getInstance() {
        if (instance == null) {
            synchronized (WalletDao.class) {
                if (instance == null) {
                    instance = new WalletDao();
                }
            }
        }
        return instance;
    }


}
