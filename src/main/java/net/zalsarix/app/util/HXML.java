package net.zalsarix.app.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Small DOM helpers for reading an XML answer.
 */
public class HXML {

    private static final String TAG = "HXML";

    /**
     * The top-level nodes of the document, or null when it does not parse.
     */
    public static NodeList getRootNode(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)))
                    .getChildNodes();
        } catch (Exception e) {
            Log.e(TAG, "getRootNode, exception: " + e);
            return null;
        }
    }

    /**
     * The first node of the list with this name, in any letter case, or null.
     */
    public static Node getNode(String name, NodeList nodes) {
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeName().equalsIgnoreCase(name)) {
                return node;
            }
        }
        return null;
    }

    /**
     * "" when the node has no such attribute.
     */
    public static String getNodeAttr(String name, Node node) {
        if (node.getAttributes() == null) {
            return "";
        }
        Node attr = node.getAttributes().getNamedItem(name);
        return attr == null ? "" : attr.getNodeValue();
    }

    /**
     * The text inside the node, "" when there is none.
     */
    public static String getNodeValue(Node node) {
        String text = node.getTextContent();
        return text == null ? "" : text;
    }
}
