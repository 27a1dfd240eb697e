package com.bravenex.bravenex.chat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A "Removed" element in the chat-markers namespace that carries the id of the affected message.
 */
public class RemovedExtension implements ExtensionElement {

    /**
     * Constant element name
     */
    public static final String ELEMENT = "Removed";
    private final String id;

    /**
     * Public constructor
     *
     * @param messageId message ID
     */
    public RemovedExtension(String messageId) {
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
        // Serialises to an empty element whose only attribute is the id.
        XmlStringBuilder result = new XmlStringBuilder(this);
        result.attribute("id", this.id);
        result.closeEmptyElement();
        return result;
    }

    /**
     * Looks the extension up by this class's element name within the chat-markers namespace; a
     * received one is parsed as a standard element, whose id gives this extension.
     */
    public static RemovedExtension from(Message message) {
        StandardExtensionElement element = message.getExtension(ELEMENT, "urn:xmpp:chat-markers:0");
        return element == null ? null : new RemovedExtension(element.getAttributeValue("id"));
    }


    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:chat-markers:0";
    }
}
