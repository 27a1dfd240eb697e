/*
 * Drives the bank screens through Phone scripts against StubServer and checks both the screen and
 * the server's State records. Each test first goes through activated(), which types back the code
 * StubServer last sent to the user's mobile, so every later step runs on an activated account with
 * the bank's public key stored. The money tests give each instance its own CARD, so balances on
 * the server are not shared between tests. The last test decrypts RSA.encrypt output with the
 * private key the server keeps for the user, tying the app's encryption to that key pair.
 */
package com.bravenex.bravenex;

import android.support.v7.widget.RecyclerView;

import com.bravenex.bravenex.utility.RSA;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

import javax.crypto.Cipher;

import standin.device.Phone;
import standin.server.State;
import standin.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 70-75: the bank ("Rayan") screens behind the toolbar's bank icon. */
public class RayanTest extends AppTest {

    /**
     * Used only as a transfer destination, so one shared value serves every test; the transfer
     * check expects the holder text built from its first four digits.
     */
    private static final String OTHER = "6219861234567891";
    /** A card of this test's own, so that tests do not spend each other's balances. */
    private final String CARD = String.valueOf(6037990000000000L + System.nanoTime() % 10000000000L);

    /** Job 70's path: the code the server printed is typed back, and the operations hub opens. */
    private static Phone activated(State.User me) throws Exception {
        // startAs must come first: the code is only sent once the activation button has been
        // tapped, and lastCode reads it after that.
        Phone phone = startAs(me);
        steps(phone, "tap img_show_bank_operations", "tap btn_create_activation");
        // The code is looked up after the tap on btn_create_activation has settled, so it is the
        // one just sent rather than one from an earlier test.
        steps(phone, "type edt_code " + StubServer.lastCode(me.mobile), "tap btn_verify_code");
        return phone;
    }

    @Test
    public void activationStoresTheKeyAndTheNextVisitSkipsIt() throws Exception {
        // activated already asserts nothing; this line and the next prove the verification reached
        // the operations hub and stored the key.
        Phone phone = activated(user("bank"));
        assertEquals("RayanOperationsFragment", phone.topFragment());
        assertNotNull(MyApplication.getRayanInfo().getPublicPemKey());
        // A fresh Phone closes the previous one's screen, so this is a new start of the app that
        // must read the stored key rather than the old session.
        phone = new Phone().start();
        steps(phone, "tap img_show_bank_operations");
        assertEquals("RayanOperationsFragment", phone.topFragment());
    }

    @Test
    public void depositAndTransferMoveTheWalletBalances() throws Exception {
        State.User me = user("bank"), friend = user("friend");
        Phone phone = activated(me);
        // All card fields must be filled before btn_deposit; the amount is credited to the wallet
        // of the user whose session is running.
        steps(phone, "tap ll_wallet", "tap ll_wallet_deposit", "type edt_pan " + CARD, "type edt_pin2 1234", "type edt_cvv2 123",
                "type edt_exp_date 0512", "type edt_amount 50000", "tap btn_deposit");
        assertEquals(50000, me.balance);
        // The destination wallet number is the friend's id plus one million, e.g. id 7 gives
        // 1000007; the transfer then leaves 50000 - 20000 = 30000 here.
        steps(phone, "tap ll_wallet_transfer", "type edt_wallet_to " + (1_000_000 + friend.id), "type edt_amount 20000", "tap btn_transfer");
        assertEquals(30000, me.balance);
        assertEquals(20000, friend.balance);
        // texts() wraps every shown text, so this checks that the screen refreshed to the new
        // balance after the transfer.
        assertTrue(phone.texts().contains("30000"));
    }

    @Test
    public void aWithdrawalMovesTheWalletsMoneyToTheCard() throws Exception {
        State.User me = user("bank");
        // The balance is set on the server before the app starts, so the wallet shows 50000 from
        // the first screen.
        me.balance = 50000;
        Phone phone = activated(me);
        steps(phone, "tap ll_wallet", "tap ll_wallet_withdraw", "type edt_pan " + CARD, "type edt_amount 20000", "tap btn_withdraw");
        assertEquals(30000, me.balance);
    }

    @Test
    public void aCardsBalanceIsShown() throws Exception {
        Phone phone = activated(user("bank"));
        steps(phone, "tap ll_card_balance", "type edt_pan " + CARD, "type edt_pin2 1234", "tap btn_get_balance");
        // The card balance is whatever the server reports for the card; the test only checks that
        // this text reaches the screen.
        assertTrue(phone.texts().contains("10000000"));
    }

    @Test
    public void aCardTransferShowsTheHoldersThenSendsTheAmountWithoutItsDecimal() throws Exception {
        Phone phone = activated(user("bank"));
        // btn_check_transfer only asks for the holders; no money moves until btn_verify_transfer
        // is tapped on the next screen.
        steps(phone, "tap ll_card_transfer", "type edt_pan_from " + CARD, "type edt_pan_to " + OTHER, "type edt_pin2 1234",
                "type edt_cvv2 123", "type edt_exp_date 0512", "type edt_amount 70000", "tap btn_check_transfer");
        assertEquals("RayanVerifyCardTransferFragment", phone.topFragment());
        // The verify screen must name the destination's holder, which the server answers with text
        // built from OTHER's first four digits.
        assertTrue(phone.texts().contains("Holder of 6219"));
        steps(phone, "tap btn_verify_transfer");
        // The toast must start with the whole amount as typed, with no decimal part appended.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("70000 was sent"));
    }

    @Test
    public void aBillIsPaidOnceAndThenOffersReturn() throws Exception {
        Phone phone = activated(user("bank"));
        // The inquiry must show the bill's amount before the pay button means anything.
        steps(phone, "tap ll_bill_operations", "tap ll_bill_inquiry", "type edt_bill_id 1234567", "type edt_pay_id 1500001", "tap btn_inquiry_bill");
        assertTrue(phone.texts().contains("15000"));
        steps(phone, "tap btn_do_pay", "type edt_pan " + CARD, "type edt_pin2 1234", "tap btn_pay_bill");
        // Paying returns to the bill operations hub, so the second inquiry below starts from
        // there.
        assertEquals("RayanBillOperationsFragment", phone.topFragment());
        steps(phone, "tap ll_bill_inquiry", "type edt_bill_id 1234567", "type edt_pay_id 1500001", "tap btn_inquiry_bill");
        // A bill already paid turns the pay button's label into the return text, so a second
        // payment is not offered.
        assertEquals(phone.activity().getString(R.string.rreturn), ((android.widget.Button) phone.find("btn_do_pay")).getText().toString());
    }

    @Test
    public void packagesAreThoseOfTheChosenOperatorAndOneCanBeBought() throws Exception {
        Phone phone = activated(user("bank"));
        // Tapping ll_mtn picks the operator; the list that follows must hold only that operator's
        // packages.
        steps(phone, "tap ll_buy_internet_package", "tap ll_mtn");
        RecyclerView list = (RecyclerView) phone.find("rv_packages");
        assertEquals(3, list.getAdapter().getItemCount());
        // Both checks share one texts() call each: the first package's title is shown and no other
        // operator's name leaks in.
        assertTrue(phone.texts().contains("1 GB, 7 days") && !phone.texts().contains("MCI"));
        // The package purchase reuses btn_pay_bill on its payment form.
        steps(phone, "tap btn_buy_package", "type edt_pan " + CARD, "type edt_pin2 1234", "type edt_mobile 09121234567", "tap btn_pay_bill");
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("The package 1 GB, 7 days"));
    }

    @Test
    public void packagesPulledAgainAfterComingBackAreStillThoseOfTheOperator() throws Exception {
        Phone phone = activated(user("bank"));
        // back leaves the payment form, then a downward swipe pulls the list to refresh, which
        // must reload with the same operator's filter.
        steps(phone, "tap ll_buy_internet_package", "tap ll_mtn", "tap btn_buy_package", "back", "swipe rv_packages down");
        // The count must stay 3; a refresh that dropped the operator would return another number.
        assertEquals(3, ((RecyclerView) phone.find("rv_packages")).getAdapter().getItemCount());
    }

    @Test
    public void rsaEncryptsWithTheKeyTheBankHandedOut() throws Exception {
        State.User me = user("bank");
        activated(me);
        // Same transformation as the app's encryption: PKCS#1 v1.5 padding, so only the matching
        // private key can recover the text.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        cipher.init(Cipher.DECRYPT_MODE, me.rsa.getPrivate());
        // The MIME decoder skips line breaks in the Base64 text, so wrapped output from
        // RSA.encrypt still decodes.
        assertEquals("6037#1234", new String(cipher.doFinal(Base64.getMimeDecoder().decode(RSA.encrypt("6037#1234")))));
    }
}
