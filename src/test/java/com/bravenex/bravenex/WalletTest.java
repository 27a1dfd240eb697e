/*
 * Tests the app's wallet, reached by holding the bank icon, against the balances StubServer keeps
 * in State. qr() draws a code's text into a PNG that the Phone's scan step feeds to the running
 * scanner, so a test can pay a code as a camera would read it. A valid code has four
 * colon-separated parts: a label, the amount, the seller's user id and a note; the tests check the
 * balances on both sides, the receipt screen, and that a short code leaves paying disabled.
 */
package com.bravenex.bravenex;

import android.Manifest;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.device.Phone;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 67-69: the app's wallet, opened by a long press on the toolbar's bank icon. */
public class WalletTest extends AppTest {

    private static String qr(String text) throws Exception {
        // The 200x200 bit matrix has one cell per pixel, so the image below needs no scaling.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File f = File.createTempFile("scan", ".png");
        ImageIO.write(img, "png", f);
        return f.getPath();
    }

    private static Phone wallet(State.User me) throws Exception {
        Phone phone = startAs(me);
        // A long press opens the wallet; a plain tap on the same icon opens the bank screens
        // instead.
        steps(phone, "hold img_show_bank_operations");
        return phone;
    }

    @Test
    public void theBalanceComesFromTheServer() throws Exception {
        State.User me = user("payer");
        me.balance = 7000;
        Phone phone = wallet(me);
        assertEquals("BankOperationsFragment", phone.topFragment());
        // The balance set on the server record before start must be the one shown.
        assertTrue(phone.texts().contains("7000"));
    }

    @Test
    public void payingAScannedCodeMovesTheMoneyAndShowsTheReceipt() throws Exception {
        State.User me = user("payer"), seller = user("seller");
        me.balance = 5000;
        Phone phone = wallet(me);
        // The camera permission must be granted before scanning, as the scanner only runs once the
        // request is answered.
        steps(phone, "tap ll_do_pay", "grant " + Manifest.permission.CAMERA, "scan " + qr("F1:2000:" + seller.id + ":rent"), "tap btn_pay");
        assertEquals("SuccessTransactionFragment", phone.topFragment());
        // Paying moves the code's amount: 5000 - 2000 = 3000 stays, and the seller gains 2000.
        assertEquals(3000, me.balance);
        assertEquals(2000, seller.balance);
    }

    @Test
    public void aCodeWithFewerThanFourPartsLeavesPayOff() throws Exception {
        State.User me = user("payer");
        Phone phone = wallet(me);
        // The code has three parts, so the amount and note cannot be matched with a seller.
        steps(phone, "tap ll_do_pay", "grant " + Manifest.permission.CAMERA, "scan " + qr("F1:2000:rent"));
        // The button is checked directly, since a tap on a disabled view does nothing.
        assertFalse(phone.find("btn_pay").isEnabled());
    }

    @Test
    public void theHistoryListsPaymentsAndARowOpensItsReceipt() throws Exception {
        State.User me = user("payer"), seller = user("seller");
        me.balance = 5000;
        Phone phone = wallet(me);
        // back leaves the receipt so the history row can be tapped on the wallet hub.
        steps(phone, "tap ll_do_pay", "grant " + Manifest.permission.CAMERA, "scan " + qr("F7:1000:" + seller.id + ":book"), "tap btn_pay", "back", "tap ll_transactions");
        assertEquals("WalletTransactionsFragment", phone.topFragment());
        // The history row shows the code's first part after a colon.
        assertTrue(phone.texts().contains(": F7"));
        // The row's button opens the same receipt screen that followed the payment.
        steps(phone, "tap btn_show_qr");
        assertEquals("SuccessTransactionFragment", phone.topFragment());
    }
}
