/*
 * Models an XMPP chat-marker extension that is written as an empty element carrying only an id
 * attribute. The element name starts as "displayed" and can be changed with setElementName before
 * toXML runs. The nested Provider builds a new marker from a parsed element and copies only its
 * id, so a parsed marker always reports "displayed".
 */
package com.bravenex.bravenex.chat;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ChatMarker implements ExtensionElement {

    private String elementName="displayed";
    public static final String NAMESPACE = "urn:xmpp:chat-markers:0";
    String messageID = null;
    static final String ATTRIBUTE_ID = "id";

    public ChatMarker(){
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    public void setElementName(String element) {
        this.elementName = element;
    }

    @Override
    public XmlStringBuilder toXML() {
        // XmlStringBuilder(this) opens the element from getElementName and getNamespace, so id
        // "m1" gives <displayed xmlns='urn:xmpp:chat-markers:0' id='m1'/>.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute(ATTRIBUTE_ID, getMessageId());
        xml.closeEmptyElement();
        return xml;
    }

    public void setMessageId(String messageId) {
        messageID = messageId;
    }

    public String getMessageId() {
        return messageID;
    }

    public static class Provider extends EmbeddedExtensionProvider<ChatMarker> {

        @Override
        protected ChatMarker createReturnExtension(String currentElement, String currentNamespace,
                                                   Map<String, String> attributeMap, List<? extends ExtensionElement> content) {

            // If the id attribute is missing, this is null and the marker carries a null id.
            String id = attributeMap.get(ATTRIBUTE_ID);
            ChatMarker marker = new ChatMarker();
            marker.setMessageId(id);
            return marker;
        }
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


}
