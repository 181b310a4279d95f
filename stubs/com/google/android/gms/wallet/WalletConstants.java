// Stand-in for the Google Pay billing service (Play services wallet): it answers unpaid unless a test's own
// call sets it paid (PaymentsClient.setPaid).
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int ENVIRONMENT_TEST = 3;
}
