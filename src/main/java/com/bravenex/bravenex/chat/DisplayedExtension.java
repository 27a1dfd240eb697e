package com.bravenex.bravenex.chat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;

/**
 * The "displayed" chat marker, serialised as an empty element carrying the id of the message it
 * refers to.
 */
public class DisplayedExtension implements ExtensionElement {

    /**
     * Constant element name
     */
    public static final String ELEMENT = "displayed";
    private final String id;

    /**
     * Public constructor
     *
     * @param messageId message ID
     */
    public DisplayedExtension(String messageId) {
        this.id = messageId;
    }

    /**
     * Get message ID
     */
    public String getId() {
        return id;
    }

    /**
     * Prepare XML
     */
    @Override
    public CharSequence toXML() {
        XmlStringBuilder result = new XmlStringBuilder(this);
        result.attribute("id", this.id);
        result.closeEmptyElement();
        return result;
    }

    /**
     * Looks the extension up by element and namespace and returns it as Smack's own
     * DisplayedExtension type rather than as this class.
     */
    public static ChatMarkersElements.DisplayedExtension from(Message message) {
        return message.getExtension(ELEMENT, "urn:xmpp:chat-markers:0");
    }


    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        // Must match the namespace used in from(), or the lookup would not find it.
        return "urn:xmpp:chat-markers:0";
    }
}
