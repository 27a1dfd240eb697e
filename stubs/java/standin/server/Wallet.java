// Stands in for the app's REST backend: the wallet and the "Rayan" bank, plain in-memory balances and transactions.
package standin.server;

import static standin.server.StubServer.err;
import static standin.server.StubServer.ok;
import static standin.server.StubServer.route;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import standin.server.State.User;

final class Wallet {
    /** A card the bank has seen; a card seen for the first time opens with this balance. */
    static final long OPENING_BALANCE = 10_000_000;

    static final class Card {
        String pan, holder, pin2;
        long balance = OPENING_BALANCE;
    }

    static final Map<String, Map<String, Object>> TRANSACTIONS = new ConcurrentHashMap<>();
    static final Map<String, Card> CARDS = new HashMap<>();
    static final Set<String> PAID_BILLS = new HashSet<>();
    private static final Map<Integer, List<Map<String, Object>>> HISTORY = new HashMap<>();
    private static final Map<Integer, String> ACTIVATION_CODES = new HashMap<>();

    static void routes() {
        route("api/wallet-get-balance", false, r -> ok("", State.map("balance", String.valueOf(r.me.balance))));
        route("api/wallet-get-transactions", false, r -> {
            List<Map<String, Object>> mine = new ArrayList<>(HISTORY.getOrDefault(r.me.id, new ArrayList<>()));
            Collections.reverse(mine);
            return ok("", State.page(mine, r));
        });
        route("api/wallet-do-pay", false, r -> {
            long amount = amount(r, "amount");
            User seller = r.s("seller_id").matches("\\d+") ? State.users.get(Integer.parseInt(r.s("seller_id"))) : null;
            if (seller == null) return err("Unknown seller.");
            if (seller.id == r.me.id) return err("You cannot pay yourself.");
            if (r.me.balance < amount) return err("Your balance is not enough.");
            r.me.balance -= amount;
            seller.balance += amount;
            r.me.points += amount / 10000;
            Map<String, Object> t = record(r.me, r.s("factor_number"), amount, r.s("description"));
            record(seller, r.s("factor_number"), amount, "Paid by " + r.me.username + ": " + r.s("description"));
            return ok("Paid " + amount + ".", t);
        });

        route("api/rayan-wallet-get-user-activation-info", false, r -> ok("", security(r.me)));
        route("api/rayan-wallet-create-activation", false, r -> {
            // The code only goes to the server's standard output and to the in-memory code map
            // read by StubServer.lastCode. The reply still says it was sent to the mobile, but no
            // SMS goes out.
            ACTIVATION_CODES.put(r.me.id, StubServer.sendCode("SMS", r.me.mobile));
            return ok("The activation code was sent to " + r.me.mobile + ".", null);
        });
        route("api/rayan-wallet-check-activation", false, r -> {
            if (!r.s("code").equals(ACTIVATION_CODES.get(r.me.id))) return err("The activation code is wrong.");
            ACTIVATION_CODES.remove(r.me.id);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            r.me.rsa = generator.generateKeyPair();
            r.me.rayanToken = StubServer.random(16);
            return ok("Your wallet is active.", security(r.me));
        });
        route("api/rayan-wallet-get-customer-information", false, r -> {
            active(r);
            return ok("", State.map("wallet", String.valueOf(r.me.balance), "point", String.valueOf(r.me.points), "walletId", walletId(r.me)));
        });
        route("api/rayan-wallet-deposit", false, r -> {
            active(r);
            secure(r, null, null, "amount", "wallet", null, "pan", "pin2", "cvv2", "exp_date");
            long amount = amount(r, "amount");
            Card card = card(r, "pan", true);
            take(card, amount);
            r.me.balance += amount;
            record(r.me, "", amount, "Deposit from card " + mask(card.pan));
            return ok(amount + " was deposited to your wallet.", null);
        });
        route("api/rayan-wallet-withdraw", false, r -> {
            active(r);
            secure(r, null, null, "amount", "wallet", null, "pan");
            long amount = amount(r, "amount");
            Card card = card(r, "pan", false);
            if (r.me.balance < amount) return err("Your balance is not enough.");
            r.me.balance -= amount;
            card.balance += amount;
            record(r.me, "", amount, "Withdrawal to card " + mask(card.pan));
            return ok(amount + " was sent to card " + mask(card.pan) + ".", null);
        });
        route("api/rayan-wallet-transfer", false, r -> {
            active(r);
            secure(r, null, null, "amount", "wallet", "wallet_to");
            long amount = amount(r, "amount");
            User to = State.users.values().stream().filter(u -> walletId(u).equals(r.s("wallet_to"))).findFirst().orElse(null);
            if (to == null) return err("No wallet has this id.");
            if (to.id == r.me.id) return err("This is your own wallet.");
            if (r.me.balance < amount) return err("Your balance is not enough.");
            r.me.balance -= amount;
            to.balance += amount;
            record(r.me, "", amount, "Transfer to wallet " + walletId(to));
            record(to, "", amount, "Transfer from wallet " + walletId(r.me));
            return ok(amount + " was sent to wallet " + walletId(to) + ".", null);
        });
        route("api/rayan-wallet-card-balance", false, r -> {
            active(r);
            secure(r, "pan", "pin2");
            return ok("", State.map("amount", String.valueOf(card(r, "pan", true).balance)));
        });
        route("api/rayan-wallet-get-card-holder-name-for-transfer", false, r -> {
            active(r);
            return ok("", State.map("fromCardHolderName", card(r, "pan_from", false).holder, "toCardHolderName", card(r, "pan_to", false).holder));
        });
        route("api/rayan-wallet-card-transfer", false, r -> {
            active(r);
            secure(r, "pan_from", "pan_to", "amount", "pin2", "cvv2", "exp_date");
            long amount = amount(r, "amount");
            Card from = card(r, "pan_from", true), to = card(r, "pan_to", false);
            if (from == to) return err("The two cards are the same.");
            take(from, amount);
            to.balance += amount;
            return ok(amount + " was sent from " + mask(from.pan) + " to " + mask(to.pan) + ".", null);
        });
        route("api/rayan-wallet-get-bill-info", false, r -> {
            active(r);
            return ok("", bill(r.s("bill_id"), r.s("pay_id")));
        });
        route("api/rayan-wallet-get-phone-bill", false, r -> {
            active(r);
            String phone = State.digits(r.s("phone")), type = r.s("type").toLowerCase();
            if (phone.length() < 8 || !type.matches("mci|tci")) return err("Enter a phone number and its operator.");
            long due = 20000 + phone.chars().map(c -> c - '0').sum() * 1000L;
            return ok("", bill(phone + (type.equals("mci") ? "1" : "2"), due / 1000 + "00001"));
        });
        route("api/rayan-wallet-pay-bill", false, r -> {
            active(r);
            secure(r, "pan", "pin2", "bill_id", "pay_id");
            Map<String, Object> bill = bill(r.s("bill_id"), r.s("pay_id"));
            long due = (long) Double.parseDouble((String) bill.get("amount"));
            if (due == 0) return err("This bill is paid.");
            take(card(r, "pan", true), due);
            PAID_BILLS.add(r.s("bill_id") + "/" + r.s("pay_id"));
            r.me.points += due / 10000;
            return ok("The bill was paid: " + due + ".", null);
        });
        route("api/rayan-wallet-call-base-service", false, r -> {
            active(r);
            if (!"ChargeInternet".equals(r.s("service_name"))) return err("Unknown service: " + r.s("service_name"));
            return ok("", packages());
        });
        route("api/rayan-wallet-buy-package", false, r -> {
            active(r);
            secure(r, "pan", "pin2", "amount", "type", "mobile");
            long amount = amount(r, "amount");
            Map<String, String> p = packages().stream().filter(x -> x.get("ChargeType").equals(r.s("type"))
                    && Long.parseLong(x.get("AmountAff")) == amount).findFirst().orElse(null);
            if (p == null) return err("Unknown package.");
            if (State.digits(r.s("mobile")).length() < 10) return err("Enter a mobile number.");
            take(card(r, "pan", true), amount);
            r.me.points += amount / 10000;
            return ok("The package " + p.get("Name") + " was bought for " + r.s("mobile") + ".", null);
        });
    }

    private static Map<String, Object> security(User u) {
        return State.map("publicPemKey", u.rsa == null ? "" : Base64.getEncoder().encodeToString(u.rsa.getPublic().getEncoded()),
                "token", u.rayanToken == null ? "" : u.rayanToken);
    }

    static String walletId(User u) {
        return String.valueOf(1_000_000 + u.id);
    }

    private static void active(Req r) throws Exception {
        if (r.me.rsa == null) throw new Exception("Activate your wallet first.");
    }

    /**
     * The fields the app sends in "data", '#'-separated and encrypted with the user's public key, put in place of the
     * named fields (null skips a part); an own wallet's id among them must be the user's.
     */
    private static void secure(Req r, String... names) throws Exception {
        String[] parts;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, r.me.rsa.getPrivate());
            parts = new String(cipher.doFinal(Base64.getMimeDecoder().decode(r.s("data"))), StandardCharsets.UTF_8).split("#", -1);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Exception("The card data could not be read.");
        }
        for (int i = 0; i < names.length; i++)
            if (names[i] != null) r.fields.put(names[i], i < parts.length ? parts[i] : "");
        if (r.p("wallet") != null && !r.s("wallet").equals(walletId(r.me))) throw new Exception("This is not your wallet.");
    }

    private static long amount(Req r, String key) throws Exception {
        long amount = r.s(key).matches("\\d+(\\.0*)?") ? (long) Double.parseDouble(r.s(key)) : 0;
        if (amount <= 0) throw new Exception("Enter an amount.");
        return amount;
    }

    private static String mask(String pan) {
        return pan.substring(0, 4) + "-****-****-" + pan.substring(12);
    }

    /** The card named by a field; a card seen for the first time is opened, for the current user when its PIN comes with it. */
    private static Card card(Req r, String key, boolean needsPin) throws Exception {
        String pan = State.digits(r.s(key)), pin2 = r.s("pin2");
        if (pan.length() != 16) throw new Exception("A card number has 16 digits.");
        if (needsPin && !pin2.matches("\\d{4,12}")) throw new Exception("Enter the card's second PIN.");
        Card card = CARDS.get(pan);
        // Any well-formed 16-digit number not seen before becomes a new card here with
        // OPENING_BALANCE. On its first use with a PIN, it keeps that PIN as its own. So this stub
        // accepts any card number, where a real bank would refuse a card it never issued.
        if (card == null) {
            card = new Card();
            card.pan = pan;
            card.holder = needsPin ? (r.me.name.isEmpty() ? r.me.username : r.me.name) : "Holder of " + mask(pan);
            CARDS.put(pan, card);
        }
        if (needsPin && card.pin2 == null) card.pin2 = pin2;
        if (needsPin && !card.pin2.equals(pin2)) throw new Exception("The card's PIN is wrong.");
        return card;
    }

    private static void take(Card card, long amount) throws Exception {
        if (card.balance < amount) throw new Exception("The card's balance is not enough.");
        card.balance -= amount;
    }

    /** A bill: the amount due, in thousands, is the payment id less its last five digits; a paid bill is due "0.0". */
    private static Map<String, Object> bill(String billId, String payId) throws Exception {
        if (!billId.matches("\\d{6,13}") || !payId.matches("\\d{6,13}")) throw new Exception("Check the bill and payment ids.");
        long due = PAID_BILLS.contains(billId + "/" + payId) ? 0 : Long.parseLong(payId.substring(0, payId.length() - 5)) * 1000;
        return State.map("billId", billId, "payId", payId, "amount", due == 0 ? "0.0" : String.valueOf(due));
    }

    /** The internet packages of the three operators. */
    private static List<Map<String, String>> packages() {
        List<Map<String, String>> out = new ArrayList<>();
        String[] operators = {"MCI", "MTN", "RAY"};
        int[][] sizes = {{1, 7}, {3, 30}, {10, 30}};
        for (String op : operators)
            for (int[] s : sizes) {
                long price = s[0] * 60000L + s[1] * 1000L;
                Map<String, String> p = new HashMap<>();
                p.put("Id", op + "-" + s[0] + "-" + s[1]);
                p.put("OperatorType", op);
                p.put("SimType", "Credit");
                p.put("ChargePeriod", String.valueOf(s[1]));
                p.put("Name", s[0] + " GB, " + s[1] + " days");
                p.put("ChargeType", op + "_" + s[0] + "G" + s[1]);
                p.put("ChargeExpDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + s[1] * 86400000L)));
                p.put("AmountOrg", String.valueOf(price));
                p.put("AmountAff", String.valueOf(price * 9 / 10));
                p.put("ChargeTraffic", String.valueOf(s[0] * 1024));
                p.put("Order", String.valueOf(out.size() + 1));
                out.add(p);
            }
        return out;
    }

    private static Map<String, Object> record(User u, String factor, long amount, String description) {
        int id = State.next();
        Map<String, Object> t = State.map("id", id, "transactionNumber", String.valueOf(100_000_000L + id * 7919L), "factorNumber", factor,
                "amount", String.valueOf(amount), "description", description,
                "createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        TRANSACTIONS.put(String.valueOf(id), t);
        HISTORY.computeIfAbsent(u.id, k -> new ArrayList<>()).add(t);
        return t;
    }
}
