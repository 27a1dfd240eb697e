/*
 * Exercises chat between the app and another user played by a Smack client the test opens against
 * the XMPP server, checking messages, unread counts, typing states, read and removal markers, and
 * the chat list. Each test starts with an empty Realm store; users get chat accounts through
 * prosodyctl, so messages sent before the app starts wait on the server. Peer clients collect
 * received stanzas in a shared list that got() searches by raw XML, and until() settles the phone
 * in rounds until a condition holds. After each test the event bus is replaced before any
 * connection closes, and the app's XMPP singleton is disconnected and cleared. The last tests call
 * the adapter, the marker extensions and the store directly.
 */
package com.bravenex.bravenex;

import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravenex.bravenex.chat.DisplayedExtension;
import com.bravenex.bravenex.chat.MessageModel;
import com.bravenex.bravenex.chat.RemovedExtension;
import com.bravenex.bravenex.chat.XMPP;
import com.bravenex.bravenex.main.adapters.ChatAdapter;
import com.bravenex.bravenex.main.fragments.ChatFragment;
import com.bravenex.bravenex.models.ChatDataBase;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import standin.device.Phone;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 13, jobs 37-43: chat over Prosody; the other user is a Smack client of the test's own. */
public class ChatTest extends AppTest {
    /**
     * Every peer opened in a test, so close() can disconnect all of them.
     */
    private final List<XMPPTCPConnection> peers = new ArrayList<>();
    /**
     * Smack's async listeners add from their own threads while the test reads, so the list must
     * allow concurrent use.
     */
    private final List<Message> got = new CopyOnWriteArrayList<>();

    /** As in a new process: no chats stored. */
    @Before
    public void fresh() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // Both deletes share one transaction, as Realm needs one for any write.
        realm.beginTransaction();
        realm.where(ChatDataBase.class).findAll().deleteAllFromRealm();
        realm.where(MessageModel.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /** The closing connections post to a bus no screen listens to, so nothing runs on the main thread once the test ends. */
    @After
    public void close() throws Exception {
        // The bus is replaced first, so disconnect events land on one no screen is registered
        // with.
        newBus();
        for (XMPPTCPConnection peer : peers) peer.disconnect();
        XMPP.getInstance().disconnect();
        // Clearing the singleton makes the next test's getInstance build a new connection.
        XMPP.xmpp = null;
    }

    /** A new default event bus: Robolectric drops the main-thread posts an old one still waits for, which stalls it. */
    private static void newBus() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the static field null, the next EventBus.getDefault() creates a fresh bus.
        bus.set(null, null);
    }

    /** The other user's client, registered on Prosody as the server stand-in registers users; it keeps what it gets. */
    private XMPPTCPConnection peer(State.User u) throws Exception {
        // The account must exist before login, or login fails.
        account(u);
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword(u.username, "secret")
                .setXmppDomain("chat.example").setHostAddress(InetAddress.getByName("xmpp.example")).build());
        // The filter passes only message stanzas, so the cast holds.
        peer.addAsyncStanzaListener(s -> got.add((Message) s), MessageTypeFilter.NORMAL_OR_CHAT);
        peer.connect().login();
        peers.add(peer);
        return peer;
    }

    /** The user's chat account, as one who has chatted before has it: messages sent while the app is away wait there. */
    private static void account(State.User u) throws Exception {
        u.chatPassword = "secret";
        // The config path comes from a JVM property; run fails the test on a nonzero exit.
        run("prosodyctl", "--config", System.getProperty("standin.prosodyConfig"), "register", u.username, "chat.example", "secret");
    }

    private static void run(String... cmd) throws Exception {
        ProcessBuilder b = new ProcessBuilder(cmd).inheritIO();
        b.environment().put("STANDIN_HOST", System.getProperty("standin.host"));
        // inheritIO shows the command's output; waitFor blocks until it ends.
        assertEquals(0, b.start().waitFor());
    }

    private static Message send(XMPPTCPConnection from, State.User to, String body, ExtensionElement... extensions) throws Exception {
        // Addressed to the bare JID, so it reaches any online resource or waits on the server
        // while none is.
        Message m = new Message(JidCreate.entityBareFrom(to.username + "@chat.example"), Message.Type.chat);
        m.setBody(body);
        // Extensions ride on the stanza with the body, which is null for a bare chat state and a
        // single space for markers.
        for (ExtensionElement e : extensions) m.addExtension(e);
        from.sendStanza(m);
        return m;
    }

    private boolean got(String xml) {
        // Matches raw XML text, so "<displayed" matches any displayed marker whatever its id.
        return got.stream().anyMatch(m -> m.toXML().toString().contains(xml));
    }

    private static void until(Phone phone, BooleanSupplier done) {
        // Up to 60 rounds of 300 ms, about 18 seconds, then a last check that fails the test if
        // still false.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) phone.settle(300);
        assertTrue(done.getAsBoolean());
    }

    private static View view(Phone phone, int id) {
        return phone.activity().findViewById(id);
    }

    /** a starts the app with b the only user the home screen suggests (a blocked the rest). */
    private static Phone startSuggesting(State.User a, State.User b) {
        // Every other known user is blocked by a, keyed "a>u" by ids, so b is the only suggestion.
        for (State.User u : State.users.values()) if (u != a && u != b) State.blocks.add(a.id + ">" + u.id);
        return startAs(a);
    }

    /** Opens b's profile from the suggestions, then the chat, and waits until a may write. */
    private static Phone chatFromProfile(Phone phone, State.User b) throws Exception {
        until(phone, () -> phone.texts().contains("[" + b.username + "]"));
        steps(phone, "tap-text " + b.username, "tap rl_chat");
        // The input row shown and the state line hidden mean the chat is connected and writing is
        // allowed.
        until(phone, () -> view(phone, R.id.rl_new_message).isShown() && !view(phone, R.id.txt_chat_state).isShown());
        return phone;
    }

    /** Whether the first sent bubble shows this tick. */
    private static boolean tick(Phone phone, int drawable) {
        // Drawables of one resource share a ConstantState, so comparing those tells which tick
        // shows.
        return ((ImageView) phone.find("img_check_mark")).getDrawable().getConstantState() == ContextCompat.getDrawable(phone.activity(), drawable).getConstantState();
    }

    private static List<MessageModel> stored(int type) {
        // The tests expect type 0 after sending, 2 after a displayed marker, and 4 for received
        // messages.
        return Realm.getDefaultInstance().where(MessageModel.class).equalTo("type", type).findAll();
    }

    @Test
    public void job37TheAppLogsInToChatShowsConnectingWhileDroppedAndReconnects() throws Exception {
        Phone phone = startAs(user("ali"));
        steps(phone, "tab 4", "tap rl_chat");
        TextView state = (TextView) view(phone, R.id.txt_chat_state);
        until(phone, () -> !state.isShown());
        // Stopping the XMPP server must bring up the connecting text.
        run("bash", "stubs/prosody.sh", "stop");
        try {
            until(phone, () -> state.isShown() && state.getText().toString().equals(phone.activity().getString(R.string.connecting)));
        } finally {
            // The server restarts even when the wait fails, so later tests find it up.
            run("bash", "stubs/prosody.sh", "start");
        }
        until(phone, () -> !state.isShown());
    }

    @Test
    public void job38OpeningAChatFromTheListShowsItsHistoryMarksItReadAndChecksCanChat() throws Exception {
        State.User a = user("ali"), b = user("bob");
        XMPPTCPConnection bob = peer(b);
        account(a);
        // Sent before the app starts, so it waits on the server.
        send(bob, a, "hi");
        Phone phone = startAs(a);
        steps(phone, "tab 4", "tap rl_chat");
        until(phone, () -> phone.texts().contains("[hi]"));
        steps(phone, "tap-text " + b.username);
        assertEquals("ChatFragment", phone.topFragment());
        // Opening the chat sends a displayed marker back to the sender.
        until(phone, () -> view(phone, R.id.rl_new_message).isShown() && got("<displayed"));
        assertTrue(phone.texts().contains("[hi]"));
        assertEquals(1, stored(4).size());
        // The sender now blocks a; the row is reopened and the chat deleted, leaving no stored
        // chat.
        State.blocks.add(b.id + ">" + a.id);
        steps(phone, "back", "tap-text " + b.username, "tap-text " + phone.activity().getString(R.string.delete_chat));
        assertEquals(0, Realm.getDefaultInstance().where(ChatDataBase.class).findAll().size());
    }

    @Test
    public void job39AMessageSentFromAProfileReachesTheOtherClient() throws Exception {
        State.User a = user("ali"), b = user("bob");
        peer(b);
        Phone phone = chatFromProfile(startSuggesting(a, b), b);
        // The typed text has spaces around it; the peer must get the trimmed body.
        steps(phone, "type edt_message  hello ", "tap img_send_message");
        until(phone, () -> got("<body>hello</body>"));
        assertTrue(phone.texts().contains("[hello]") && tick(phone, R.drawable.ic_tick));
        // The input is cleared and one message stored with type 0.
        assertEquals("", ((EditText) phone.find("edt_message")).getText().toString());
        assertEquals(1, stored(0).size());
    }

    @Test
    public void job40ReceivedMessagesAreCountedOnTabFourThenShownInTheOpenChat() throws Exception {
        State.User a = user("ali"), b = user("bob");
        XMPPTCPConnection bob = peer(b);
        account(a);
        send(bob, a, "one");
        send(bob, a, "two");
        Phone phone = startSuggesting(a, b);
        TabLayout tabs = (TabLayout) phone.find("tl_main_navigation");
        TextView badge = tabs.getTabAt(4).getCustomView().findViewById(R.id.txt_badge);
        // Two waiting messages give a badge of "2" on tab 4.
        until(phone, () -> badge.isShown() && badge.getText().toString().equals("2"));
        chatFromProfile(phone, b);
        assertTrue(phone.texts().contains("[two]"));
        send(bob, a, "three");
        // A message arriving in the open chat shows at once, making three received rows.
        until(phone, () -> phone.texts().contains("[three]") && stored(4).size() == 3);
    }

    @Test
    public void job41TypingShowsOnBothSidesAndADisplayedMarkerGivesTheDoubleTick() throws Exception {
        State.User a = user("ali"), b = user("bob");
        XMPPTCPConnection bob = peer(b);
        Phone phone = chatFromProfile(startSuggesting(a, b), b);
        // A body-less composing state sets the state line to is_typing.
        send(bob, a, null, new ChatStateExtension(ChatState.composing));
        until(phone, () -> ((TextView) view(phone, R.id.txt_chat_state)).getText().toString().equals(phone.activity().getString(R.string.is_typing)));
        steps(phone, "type edt_message hello", "tap img_send_message");
        until(phone, () -> got("<composing") && got("<body>hello</body>"));
        // The displayed marker names the id of the stored sent message.
        send(bob, a, " ", new ChatMarkersElements.DisplayedExtension(stored(0).get(0).getMessageId()));
        // That message becomes type 2 and shows the double tick.
        until(phone, () -> stored(2).size() == 1 && tick(phone, R.drawable.ic_double_tick));
    }

    @Test
    public void job42DeletingASentMessageRemovesItOnBothSidesAndAPeerDeletionIsApplied() throws Exception {
        State.User a = user("ali"), b = user("bob");
        XMPPTCPConnection bob = peer(b);
        Phone phone = chatFromProfile(startSuggesting(a, b), b);
        steps(phone, "type edt_message bye", "tap img_send_message", "hold ll_root", "tap-text " + phone.activity().getString(R.string.delete));
        // The peer gets a Removed marker and the bubble goes.
        until(phone, () -> got("<Removed") && !phone.texts().contains("[bye]"));
        String oops = send(bob, a, "oops").getStanzaId();
        until(phone, () -> phone.texts().contains("[oops]"));
        // A Removed marker naming the peer's own stanza id removes that message here.
        send(bob, a, " ", new RemovedExtension(oops));
        until(phone, () -> !phone.texts().contains("[oops]"));
    }

    @Test
    public void job43TheChatListShowsNewestFirstWithUnreadCountsAndDeletesAChat() throws Exception {
        State.User a = user("ali"), b = user("bob"), c = user("cyrus");
        account(a);
        send(peer(b), a, "from bob");
        Phone phone = startAs(a);
        steps(phone, "tab 4", "tap rl_chat");
        until(phone, () -> phone.texts().contains("[from bob]"));
        send(peer(c), a, "from cyrus");
        until(phone, () -> phone.texts().contains("[from cyrus]"));
        String texts = phone.texts();
        // The newer chat sits before the older, each with an unread count of 1.
        int cyrus = texts.indexOf("[" + c.username + "] [1] [from cyrus]");
        assertTrue(0 <= cyrus && cyrus < texts.indexOf("[" + b.username + "] [1] [from bob]"));
        // The first row, the newer chat, is held and deleted, leaving one stored chat.
        steps(phone, "hold rl_root", "tap-text " + phone.activity().getString(R.string.delete));
        assertFalse(phone.texts().contains(c.username));
        assertEquals(1, Realm.getDefaultInstance().where(ChatDataBase.class).findAll().size());
    }

    @Test
    public void aLongPressOnAChatRowOpensItsOptionsAndNotTheChat() throws Exception {
        State.User a = user("ali");
        account(a);
        send(peer(user("bob")), a, "hi");
        Phone phone = startAs(a);
        steps(phone, "tab 4", "tap rl_chat");
        until(phone, () -> phone.texts().contains("[hi]"));
        // A press and lift must leave the list open and show the row's options.
        steps(phone, "finger-down rl_root", "lift");
        assertEquals("ChatListFragment", phone.topFragment());
        assertTrue(phone.texts().contains("[" + phone.activity().getString(R.string.view_profile) + "]"));
    }

    @Test
    public void whenAPeerRemovesTheOnlyMessageOfAChatOnlyThatChatLeavesTheList() throws Exception {
        State.User a = user("ali"), b = user("bob"), c = user("cyrus");
        account(a);
        XMPPTCPConnection bob = peer(b);
        String hi = send(bob, a, "hi").getStanzaId();
        Phone phone = startAs(a);
        steps(phone, "tab 4", "tap rl_chat");
        until(phone, () -> phone.texts().contains("[hi]"));
        send(peer(c), a, "yo");
        until(phone, () -> phone.texts().contains("[yo]"));
        send(bob, a, " ", new RemovedExtension(hi));
        until(phone, () -> !phone.texts().contains("[hi]"));
        // Only the chat that lost its only message leaves; the other keeps its count.
        assertTrue(phone.texts().contains("[" + c.username + "] [1] [yo]"));
    }

    @Test
    public void sentMessagesUseTheSentLayoutAndReceivedOnesTheOther() {
        ArrayList<MessageModel> list = new ArrayList<>();
        for (int type = 0; type <= 4; type++) {
            MessageModel m = new MessageModel();
            m.setType(type);
            list.add(m);
        }
        ChatAdapter adapter = new ChatAdapter("bob", new ChatFragment(), list);
        int[] viewTypes = new int[5];
        for (int i = 0; i < 5; i++) viewTypes[i] = adapter.getItemViewType(i);
        // Types 0 and 2 give view type 0; types 1, 3 and 4 give view type 1.
        assertEquals("[0, 1, 0, 1, 1]", java.util.Arrays.toString(viewTypes));
    }

    @Test
    public void markersCarryTheMessageIdInTheChatMarkersNamespace() {
        // Both markers share the chat markers namespace and an id attribute, differing only by
        // element name.
        assertEquals("<displayed xmlns='urn:xmpp:chat-markers:0' id='17'/>", new DisplayedExtension("17").toXML().toString());
        assertEquals("<Removed xmlns='urn:xmpp:chat-markers:0' id='17'/>", new RemovedExtension("17").toXML().toString());
    }

    @Test
    public void aReceivedRemovedMarkerGivesTheIdOfTheMessage() throws Exception {
        Message m = PacketParserUtils.parseStanza("<message from='bob@chat.example/phone' id='5'><body> </body><Removed xmlns='urn:xmpp:chat-markers:0' id='17'/></message>");
        // from() returns the marker's id, 17, not the stanza's id, 5.
        assertEquals("17", RemovedExtension.from(m).getId());
    }

    @Test
    public void onlyReceivedUnreadMessagesCountAndADuplicateOrOwnMessageIsSkipped() throws Exception {
        // The stored name marks messages from that account's own resources as own.
        MyApplication.putToPreferences("userName", "ali");
        Message m = new Message(JidCreate.entityBareFrom("ali@chat.example"), Message.Type.chat);
        m.setFrom(JidCreate.from("bob@chat.example/phone"));
        m.setBody("hi");
        XMPP.getInstance().addToDatabase(m, null);
        // Adding the same stanza again must not add a second row.
        XMPP.getInstance().addToDatabase(m, null);
        m.setStanzaId("2");
        m.setFrom(JidCreate.from("ali@chat.example/tablet"));
        // A message from the own account on another device is not counted.
        XMPP.getInstance().addToDatabase(m, null);
        m.setFrom(JidCreate.from("cyrus@chat.example/phone"));
        XMPP.getInstance().addToDatabase(m, null);
        assertEquals(1, XMPP.getInstance().getUnreadMessagesCount("bob"));
        // Only the first and last senders count: one for the first, two over all chats when null
        // is passed.
        assertEquals(2, XMPP.getInstance().getUnreadMessagesCount(null));
    }
}
