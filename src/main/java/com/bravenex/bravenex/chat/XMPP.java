/*
 * Keeps one XMPP chat session for the app and mirrors its traffic into Realm and EventBus. A
 * TLS-required config is built in the background from stored credentials, then connect opens a
 * connection whose connected callback logs in and whose authenticated callback adds stanza
 * listeners, asks the server archive for missed messages and sends presence. Incoming text, read
 * markers and removals are posted to the main thread, stored under a per-user ChatDataBase row and
 * announced as events. Outgoing text is sent through the chat manager and also stored locally as
 * SENT. The time of a disconnect is kept in preferences so the next login can query the archive
 * from that point.
 */
package com.bravenex.bravenex.chat;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.events.xmpp.XMPPChatStateEvent;
import com.bravenex.bravenex.events.xmpp.XMPPMessageDisplayedEvent;
import com.bravenex.bravenex.events.xmpp.XMPPMessageReceivedEvent;
import com.bravenex.bravenex.events.xmpp.XMPPMessageRemovedEvent;
import com.bravenex.bravenex.events.xmpp.XMPPUnreadMessagesCountChangedEvent;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.ChatDataBase;
import com.bravenex.bravenex.types.ChatMessageStatus;
import com.bravenex.bravenex.utility.TextUtils;
import com.bravenex.bravenex.utility.Utils;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppDateTime;

public class XMPP implements ConnectionListener {

    /**
     * Shared instance, created lazily by getInstance.
     */
    public static XMPP xmpp;
    /**
     * Holds whichever ChatDataBase row addToDatabase, createUserIfNotExist or sendMessage touched
     * last; each of them overwrites it.
     */
    private ChatDataBase chatDataBase;
    /**
     * Created by the first connect that passes the password and config checks; it re-runs connect
     * every 5 seconds until disconnect cancels it and sets it back to null.
     */
    private Timer connectionStatusCheckingTimer;
    /**
     * Matches the text of Date.toString, which is how setDisconnectedTime stores the disconnect
     * time; Locale.US keeps day and month names parseable whatever the device locale.
     */
    private SimpleDateFormat formatter;
    /**
     * Stays null until the background task in prepareConfig finishes; connect returns without
     * doing anything while it is null.
     */
    private XMPPTCPConnectionConfiguration config;
    /**
     * Replaced by a new connection on every connect call that gets past its checks.
     */
    private XMPPTCPConnection connection;

    /**
     * Returns the shared instance; the first call also starts building the config through the
     * constructor.
     */
    public static XMPP getInstance () {
        if (xmpp == null) {
            xmpp = new XMPP();
        }
        return xmpp;
    }

    /**
     * Returns before the config exists, because the builder runs on the AsyncTask pool. If
     * stringprep fails, config keeps its previous value, which is null on the first call.
     */
    private void prepareConfig () {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    config = XMPPTCPConnectionConfiguration.builder()
                            .setUsernameAndPassword(MyApplication.getFromPreferences("userName"), MyApplication.getFromPreferences("chatPassword"))
                            .setXmppDomain("chat.example")
                            .setHostAddress(new InetSocketAddress("xmpp.example", 5222).getAddress())
                            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                            .setDebuggerEnabled(false)
                            .build();
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private XMPP () {
        prepareConfig();
        // Parses the disconnect time that setDisconnectedTime writes with Date.toString.
        formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
    }

    /**
     * Asks the API for the chat password. On success it stores the password, rebuilds the config
     * and connects. On any other status it asks again 5 seconds later, so it keeps retrying until
     * a success arrives.
     */
    private void getChatPassword () {
        APIService.getInstance().simpleGetRequest("api/get-chat-key", new HashMap<String, String>(), new APIService.BasicResponseListener() {
            public void onResponse(final BasicResponse response) {
                if (response.getStatus().equalsIgnoreCase("success")) {
                    MyApplication.putToPreferences("chatPassword", response.getData().toString());
                    prepareConfig();
                    connect();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getChatPassword();
                        }
                    }, 5000);
                }
            }
        });
    }

    public void connect () {
        AsyncTask.execute(new Runnable() {
            public void run() {

                // With no stored password, connect only fetches one and returns; getChatPassword
                // calls connect again once it succeeds.
                if (MyApplication.getFromPreferences("chatPassword") == null) {
                    getChatPassword();
                    return;
                }
                // Also makes the timer's repeated calls do nothing while the session is up.
                if (connection != null && connection.isConnected()) return;
                if (config == null) return;

                // Only one timer is made. From then on, a dropped connection is retried every 5
                // seconds, after a first delay of 5 seconds.
                if (connectionStatusCheckingTimer == null) {
                    connectionStatusCheckingTimer = new Timer();
                    connectionStatusCheckingTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            connect();
                        }
                    }, 5000, 5000);
                }

                connection = new XMPPTCPConnection(config);
                // Registering this object makes connected() call login once the socket is open.
                connection.addConnectionListener(XMPP.this);

                // Creates Smack's ping manager for this connection, so the server is pinged to
                // keep the link checked.
                PingManager.getInstanceFor(connection);

                try {
                    connection.connect();
                } catch (Exception e) {
                    // A failed connect is only logged; the timer's next run tries again.
                    e.printStackTrace();
                }
            }
        });
    }

    public void disconnect () {

        AsyncTask.execute(new Runnable() {
            public void run() {
                // Stops the timer first, so the periodic connect cannot reopen the session after
                // this call.
                if (connectionStatusCheckingTimer != null) {
                    connectionStatusCheckingTimer.cancel();
                    connectionStatusCheckingTimer.purge();
                    connectionStatusCheckingTimer = null;
                }
                // The disconnect time is recorded only when a live connection is being closed.
                if (connection == null || !connection.isConnected()) return;
                setDisconnectedTime();
                connection.disconnect();
            }
        });
    }

    /**
     * Asks the server archive for messages from the stored disconnect time onward. A missing time
     * means nothing to fetch. A time that cannot be parsed is cleared and the query is skipped.
     */
    private void getLastMessages () {

        if (MyApplication.getFromPreferences("chatDisconnectedAt") == null) return;

        Date startTime = null;
        try {
            startTime = formatter.parse(MyApplication.getFromPreferences("chatDisconnectedAt"));
        } catch (ParseException e) {
            MyApplication.putToPreferences("chatDisconnectedAt", null);
            return;
        }

        final Date finalStartTime = startTime;
        // The window is ten minutes long. For example, a stored 12:04:00 gives a query from
        // 12:04:00 to 12:10:00 less... rather to 12:14:00.
        final Date endTime = new Date(startTime.getTime() + (10 * 60 * 1000));

        // Archive query for the ten minutes following the last disconnect
        IQ iq = new IQ("query", "urn:xmpp:mam:tmp") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket();
                xml.openElement("start");
                xml.append(TextUtils.convertNumbersToEnglish(XmppDateTime.formatXEP0082Date(finalStartTime)));
                xml.closeElement("start");
                xml.openElement("end");
                xml.append(TextUtils.convertNumbersToEnglish(XmppDateTime.formatXEP0082Date(endTime)));
                xml.closeElement("end");
                // Result set paging block: at most 200 results, with an empty before element,
                // which in result set management asks for the last page.
                xml.halfOpenElement("set");
                xml.attribute("xmlns", "http://jabber.org/protocol/rsm");
                xml.rightAngleBracket();
                xml.openElement("max");
                xml.append("200");
                xml.closeElement("max");
                xml.openElement("before");
                xml.append("");
                xml.closeElement("before");
                xml.closeElement("set");
                return xml;
            }
        };
        // Archive queries are sent as IQ get.
        iq.setType(IQ.Type.get);

        try {

            connection.sendIqWithResponseCallback(iq, new StanzaListener() {
                @Override
                public void processStanza(final Stanza packet) {
                    // Any reply clears the stored time, so the next login won't query the same
                    // window again. The archived messages arrive as separate stanzas and are
                    // handled by the filter in addListeners.
                    MyApplication.putToPreferences("chatDisconnectedAt", null);
                }
            });

        } catch (Exception e) {}
    }

    /**
     * Expects the first extension to be the archive result element whose first child wraps the
     * original message as its own first child. That message is turned back into XML and parsed.
     * Any stanza of another shape fails inside the try and is only logged.
     */
    private void parseMamMessages (final Stanza packet) {

        if (packet.getExtensions().size() > 0 && packet.getExtensions().get(0) instanceof StandardExtensionElement) {
            StandardExtensionElement result = (StandardExtensionElement) packet.getExtensions().get(0);
            if (result.getElements().size() > 0) {
                try {


                    final Message mess = PacketParserUtils.parseStanza(result.getElements().get(0).getElements().get(0).toXML().toString());

                    // A displayed marker marks sent messages as seen, a Removed marker deletes the
                    // local copy, and anything else with a non-blank body is stored with the delay
                    // stamp from the wrapper.
                    if (mess.getExtension("displayed", "urn:xmpp:chat-markers:0") != null) {
                        messageDisplayed(mess);
                    } else if (mess.getExtension("Removed", "urn:xmpp:chat-markers:0") != null) {
                        removeMessage(mess);
                    } else {
                        if (!mess.getBody().trim().equals("")) {
                            addToDatabase(mess, XmppDateTime.parseDate((result.getElements().get(0).getElements("delay", "urn:xmpp:delay").size() > 0 ? result.getElements().get(0).getElements("delay", "urn:xmpp:delay").get(0).getAttributeValue("stamp") : "")));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts one chat-state event per chat-state extension, tagged with the sender's user name.
     */
    private void parseExtensions (Stanza stanza) {

        if (stanza.getExtensions().size() > 0) {
            for (ExtensionElement element : stanza.getExtensions()) {
                if (element instanceof ChatStateExtension) {
                    callChatStateEvent(((ChatStateExtension) element).getChatState(), getUsername(stanza.getFrom()));
                }
            }
        }
    }

    /**
     * Handles only messages whose body is blank after trimming. Markers sent by this class carry a
     * single space as the body, so they land here.
     */
    private synchronized void parseChatMarkers (Message mess) {

        if (mess.getBody().trim().isEmpty() && mess.getExtension("displayed", "urn:xmpp:chat-markers:0") != null) {

            messageDisplayed(mess);
        } else if (mess.getBody().trim().isEmpty() && mess.getExtension("Removed", "urn:xmpp:chat-markers:0") != null) {

            removeMessage(mess);
        }
    }

    /**
     * Every SENT message in the sender's chat becomes WAS_SEEN, not only the one named by the
     * marker; the marker's id only goes into the event.
     */
    private void messageDisplayed (Message mess) {

        Realm realm = Realm.getDefaultInstance();

        final String username = getUsername(mess.getFrom());

        realm.beginTransaction();
        ChatDataBase chat = realm.where(ChatDataBase.class).equalTo("userName", username, Case.INSENSITIVE).findFirst();
        if (chat == null) {
            // Closes the open transaction before leaving when no chat row exists for this sender.
            realm.cancelTransaction();
            return;
        }
        RealmResults<MessageModel> messages = chat.getMessagePool().where().equalTo("type", ChatMessageStatus.SENT).findAll();
        for (MessageModel message : messages) {
            message.setType(ChatMessageStatus.WAS_SEEN);
        }
        realm.commitTransaction();

        EventBus.getDefault().post(new XMPPMessageDisplayedEvent(DisplayedExtension.from(mess).getId(), username));
    }

    /**
     * Deletes the local copy named by the id attribute of the Removed element, on the main thread.
     */
    private void removeMessage (final Message mess) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                final String username = getUsername(mess.getFrom());

                StandardExtensionElement extensionElement = mess.getExtension("Removed", "urn:xmpp:chat-markers:0");

                removeMessageFromDB(extensionElement.getAttributeValue("id"), username);
            }
        });
    }

    /**
     * Registers the listeners on the current connection; it does nothing before a connection
     * exists.
     */
    private void addListeners () {

        if (connection == null) return;

        // The listener body is empty; the real work runs in the filter below, which sees every
        // stanza.
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) {
            }
        }, new StanzaFilter() {
            @Override
            public boolean accept(final Stanza stanza) {

                // Error stanzas are accepted but not parsed.
                if (stanza.getError() != null) return true;

                // Parsing is posted to the main looper, so the Realm work it leads to always runs
                // on one thread; Realm instances are tied to the thread that opened them.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        parseMamMessages(stanza);
                        parseExtensions(stanza);
                    }
                });

                return true;
            }
        });

        ChatManager.getInstanceFor(connection).addIncomingListener(new IncomingChatMessageListener () {
            @Override
            public void newIncomingMessage(EntityBareJid from, final Message message, Chat chat) {

                // Error-type messages are dropped.
                if (message.getType().equals(Message.Type.error)) return;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-blank body is stored as a received message, using its own delay
                        // stamp or the current time. A blank body is treated as a marker.
                        if (!message.getBody().trim().isEmpty()) {

                            try {
                                addToDatabase(message, null);
                            } catch (Exception e) {}
                        } else {

                            parseChatMarkers(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the text before the first '@', so "user1@host/res" gives "user1". A JID without '@'
     * makes substring throw.
     */
    public String getUsername (Jid from) {

        return from.toString().substring(0, from.toString().indexOf("@"));
    }

    /**
     * Stores an incoming message unless it comes from the logged-in user. The date is the given
     * one, else the message's delay stamp, else now; a missing or mismatched delay extension
     * throws and falls back to now.
     */
    public synchronized void addToDatabase (Message message, Date messageDate) {

        String username = getUsername(message.getFrom());

        if (username.equalsIgnoreCase(MyApplication.getFromPreferences("userName"))) return;

        MessageModel messageModel = new MessageModel();
        messageModel.setUserName(username);
        messageModel.setMessage(message.getBody());
        messageModel.setMessageId(message.getStanzaId());
        if (messageDate != null) {
            messageModel.setDate(messageDate);
        } else {
            try {
                messageModel.setDate(((DelayInformation) message.getExtension("delay", "urn:xmpp:delay")).getStamp());
            } catch (Exception e) {
                messageModel.setDate(new Date());
            }
        }
        messageModel.setType(ChatMessageStatus.RECEIVED);

        // Runs before the duplicate check, so a repeated message still refreshes the chat's
        // updatedAt.
        createUserIfNotExist(username);
        Realm realm = Realm.getDefaultInstance();
        // Skips a message whose stanza id is already stored for this user, for example the same
        // message delivered live and again from the archive.
        if (realm.where(MessageModel.class).equalTo("userName", username, Case.INSENSITIVE).equalTo("messageId", message.getStanzaId()).findFirst() != null) return;
        realm.beginTransaction();
        chatDataBase = realm.where(ChatDataBase.class).equalTo("userName", username, Case.INSENSITIVE).findFirst();
        MessageModel newMessage = realm.copyToRealm(messageModel);
        chatDataBase.getMessagePool().add(newMessage);
        realm.commitTransaction();
        // Posts the new unread total first, then the received event for this message.
        dispatchCountEvents();
        EventBus.getDefault().post(new XMPPMessageReceivedEvent(messageModel.getMessageId(), chatDataBase.getUserName()));
    }

    /**
     * Creates the chat row for this user name, matched without regard to case, or refreshes its
     * updatedAt if it exists; both happen in one transaction.
     */
    public synchronized void createUserIfNotExist (String username) {

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        if (realm.where(ChatDataBase.class).equalTo("userName", username, Case.INSENSITIVE).findAll().size() == 0) {
            chatDataBase = realm.createObject(ChatDataBase.class);
            chatDataBase.setUserName(username);
            chatDataBase.setUpdatedAt(new Date());
        } else {
            realm.where(ChatDataBase.class).equalTo("userName", username, Case.INSENSITIVE).findFirst().setUpdatedAt(new Date());
        }
        realm.commitTransaction();
    }

    /**
     * Connection callbacks call this with null state and user name to broadcast only whether the
     * session is authenticated.
     */
    public void callChatStateEvent (ChatState state, String username) {

        if (connection == null) return;

        EventBus.getDefault().post(new XMPPChatStateEvent(state, username, connection.isAuthenticated()));
    }

    /**
     * Sends a chat-state notification, such as composing, with no body.
     */
    public void sendChatState (String username, ChatState state) {

        Message message = new Message(getJid(username), Message.Type.chat);
        message.addExtension(new ChatStateExtension(state));
        send(username, message);
    }

    /**
     * Send failures are only logged, and nothing happens without a connection.
     */
    public void send (String username, Message message) {

        if (connection == null) return;

        Chat chat = ChatManager.getInstanceFor(connection).chatWith(getJid(username));
        try {
            chat.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if the user name fails stringprep.
     */
    public EntityBareJid getJid (String username) {
        EntityBareJid jid = null;
        try {
            jid = JidCreate.entityBareFrom(username + "@chat.example");
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        return jid;
    }

    /**
     * Returns false unless the session is authenticated. The stanza id from Utils.getTimeStamp is
     * also the local message id. The local copy is stored under the user name "me" with SENT
     * status, after send has been called; send only logs its errors, so the copy is stored even
     * when sending failed.
     */
    public boolean sendMessage (String username, String message) {

        if (connection == null) return false;

        if (!connection.isAuthenticated()) return false;

        Realm realm = Realm.getDefaultInstance();

        createUserIfNotExist(username);

        Message mess = new Message(getJid(username), Message.Type.chat);
        mess.setStanzaId(Utils.getTimeStamp());
        mess.setBody(message);
        send(username, mess);

        MessageModel model = new MessageModel();
        model.setUserName("me");
        model.setMessage(mess.getBody());
        model.setMessageId(mess.getStanzaId());
        model.setDate(new Date());
        model.setType(ChatMessageStatus.SENT);

        realm.beginTransaction();
        MessageModel newItem = realm.copyToRealm(model);
        chatDataBase = realm.where(ChatDataBase.class).equalTo("userName", username, Case.INSENSITIVE).findFirst();
        chatDataBase.getMessagePool().add(newItem);
        realm.commitTransaction();

        // Own messages use the same received event as incoming ones, keyed by the peer's chat row.
        EventBus.getDefault().post(new XMPPMessageReceivedEvent(model.getMessageId(), chatDataBase.getUserName()));

        return true;
    }

    /**
     * Asks the archive component to drop the message, with the id attribute and the start
     * attribute both set to the message id; the reply is ignored. If the IQ cannot be sent the
     * method stops. Otherwise it tells the peer and deletes the local copy without waiting for the
     * server.
     */
    public void deleteMessage (final String messageId, final String username) {

        if (connection == null) return;

        if (!connection.isAuthenticated()) return;

        IQ iq = new IQ("Removed", "urn:xmpp:archive") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.attribute("with", username + "@chat.example");
                xml.attribute("id", messageId);
                xml.attribute("start", messageId);
                xml.setEmptyElement();
                return xml;
            }
        };
        iq.setType(IQ.Type.set);
        iq.setStanzaId(Utils.getTimeStamp());

        try {
            iq.setTo(JidCreate.bareFrom("archive.chat.example"));
            connection.sendIqWithResponseCallback(iq, new StanzaListener() {
                @Override
                public void processStanza(Stanza packet) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        sendRemovedMessage(messageId, username);
        removeMessageFromDB(messageId, username);
    }

    /**
     * After deleting the message, an empty chat is removed along with any message rows under that
     * user name; received rows carry the peer's name.
     */
    private void removeMessageFromDB (final String messageId, String username) {

        Realm realm = Realm.getDefaultInstance();

        ChatDataBase db = realm.where(ChatDataBase.class).equalTo("userName", username, Case.INSENSITIVE).findFirst();
        if (db == null) return;
        MessageModel model = db.getMessagePool().where().equalTo("messageId", messageId).findFirst();
        realm.beginTransaction();
        if (model != null) {
            model.deleteFromRealm();
        }
        if (db.getMessagePool() == null || db.getMessagePool().size() == 0) {
            db.deleteFromRealm();
            RealmResults<MessageModel> models = realm.where(MessageModel.class).equalTo("userName", username, Case.INSENSITIVE).findAll();
            models.deleteAllFromRealm();
        }
        realm.commitTransaction();
        dispatchCountEvents();

        EventBus.getDefault().post(new XMPPMessageRemovedEvent(messageId, username));
    }

    /**
     * Matches the user name exactly, with case, and deletes the chat row plus messages stored
     * under that name in one transaction.
     */
    public void removeChat (String username) {

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        ChatDataBase chat = realm.where(ChatDataBase.class).equalTo("userName", username).findFirst();
        if (chat != null) {
            chat.deleteFromRealm();
        }
        RealmResults<MessageModel> models = realm.where(MessageModel.class).equalTo("userName", username).findAll();
        models.deleteAllFromRealm();
        realm.commitTransaction();
    }

    private void sendRemovedMessage (String messageId, String username) {

        Message removedMessage = new Message(getJid(username), Message.Type.normal);
        removedMessage.setStanzaId(Utils.getTimeStamp());
        // A single-space body lets the receiver's trim check send this to marker handling.
        removedMessage.setBody(" ");
        removedMessage.addExtension(new RemovedExtension(messageId));
        send(username, removedMessage);
    }

    /**
     * Tells the peer the given message was seen. Returns false without an authenticated session.
     */
    public boolean sendDisplayedMessage (String messageId, String username) {

        if (connection == null) return false;

        if (!connection.isAuthenticated()) return false;

        Message displayedMessage = new Message(getJid(username), Message.Type.normal);
        displayedMessage.setStanzaId(Utils.getTimeStamp());
        displayedMessage.setBody(" ");
        displayedMessage.addExtension(new DisplayedExtension(messageId));
        send(username, displayedMessage);

        return true;
    }

    /**
     * RECEIVED messages count as unread. A null user name counts across all chats.
     */
    public int getUnreadMessagesCount (String username) {

        Realm realm = Realm.getDefaultInstance();

        RealmQuery<MessageModel> query = realm.where(MessageModel.class);

        if (username != null) {
            query = query.equalTo("userName", username, Case.INSENSITIVE);
        }

        return query.equalTo("type", ChatMessageStatus.RECEIVED).findAll().size();
    }

    public MessageModel getLastMessage (String username) {

        Realm realm = Realm.getDefaultInstance();
        ChatDataBase chatDataBase = realm.where(ChatDataBase.class).equalTo("userName", username).findFirst();
        if (chatDataBase == null || chatDataBase.getMessagePool().size() <= 0) return null;

        // Returns the last item appended to the pool, which may not be the one with the latest
        // date.
        return chatDataBase.getMessagePool().last();
    }

    /**
     * Posts the unread total across all users.
     */
    public void dispatchCountEvents () {

        Realm realm = Realm.getDefaultInstance();
        int unread = realm.where(MessageModel.class).equalTo("type", ChatMessageStatus.RECEIVED).findAll().size();
        EventBus.getDefault().post(new XMPPUnreadMessagesCountChangedEvent(unread));
    }

    @Override
    public void connected(XMPPConnection connection) {

        if (connection == null) return;

        try {
            this.connection.login();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {

        if (connection == null) return;

        addListeners();
        getLastMessages();

        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus("Available");

        try {
            connection.sendStanza(presence);
        } catch (Exception e) {
            e.printStackTrace();
        }

        callChatStateEvent(null, null);
    }

    @Override
    public void connectionClosed() {
        callChatStateEvent(null, null);
        setDisconnectedTime();
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        callChatStateEvent(null, null);
        connect();
        setDisconnectedTime();
    }

    @Override
    public void reconnectionSuccessful() {
        callChatStateEvent(null, null);
    }

    @Override
    public void reconnectingIn(int seconds) {
        callChatStateEvent(null, null);
    }

    @Override
    public void reconnectionFailed(Exception e) {
        callChatStateEvent(null, null);
        setDisconnectedTime();
    }

    /**
     * Writes a time only when none is stored, so the earliest disconnect is kept until an archive
     * reply clears it. The time is set one minute back: a drop at 12:05:00 stores 12:04:00, and
     * the archive window becomes 12:04:00 to 12:14:00.
     */
    private void setDisconnectedTime () {

        if (MyApplication.getFromPreferences("chatDisconnectedAt") == null) {
            MyApplication.putToPreferences("chatDisconnectedAt", new Date(new Date().getTime() - (60 * 1000)).toString());
        }
    }
}
