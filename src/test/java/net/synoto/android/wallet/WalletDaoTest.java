package net.synoto.android.wallet;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.synoto.android.singletons.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class WalletDaoTest {

    @Test
    public void storesFindsByTypeAndDeletesByJson() {
        WalletDao dao = new WalletDao(AppContextHolder.getApplication());
        dao.addWalletItem("Visa 4242", "card", "{\"desc\":\"Visa 4242\",\"type\":\"card\",\"id\":\"CARD-1\"}");
        dao.addWalletItem("Leap card", "pass", "{\"desc\":\"Leap card\",\"type\":\"pass\",\"id\":\"PASS-1\"}");

        ArrayList<WalletItem> cards = dao.getWalletItems("card");
        assertEquals(1, cards.size());
        assertEquals("Visa 4242", cards.get(0).getName());
        assertEquals("{\"desc\":\"Visa 4242\",\"type\":\"card\",\"id\":\"CARD-1\"}", cards.get(0).getJson());

        assertEquals(1, dao.deleteWalletItem("CARD-1"));
        assertEquals(0, dao.getWalletItems("card").size());
        assertEquals(1, dao.getWalletItems("pass").size());
    }
}
