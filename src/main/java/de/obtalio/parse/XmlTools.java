package de.obtalio.parse;

import de.obtalio.model.Mqmd;
import de.obtalio.util.Bytes;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * XML parsing/serialisation, recursive decoding of embedded blobs and large-value shortening.
 * <p>Note: expand only <b>base64/hex blobs in text</b>, <b>never</b> "raw" XML with
 * <code>&lt;!ENTITY&gt;</code> references (entity bombs / XXE).
 */
public final class XmlTools
{
    private static final int MAX_DEPTH = 8;
    private static final int MIN_DECODE_LEN = 24; // shorter scraps aren't decoded

    private static final Pattern HEX = Pattern.compile("[0-9A-Fa-f]+");
    private static final Pattern B64 = Pattern.compile("[A-Za-z0-9+/]+={0,2}");
    private static final Pattern WS = Pattern.compile("\\s+");
    private static final Pattern INNER_BLANK = Pattern.compile("\\S[ \\t]+\\S");
    private static final Pattern XML_DECL = Pattern.compile("^\\s*<\\?xml[^>]*\\?>");

    private static final ErrorHandler QUIET = new ErrorHandler()
    {
        public void warning(SAXParseException exception) { /* ignore */ }

        public void error(SAXParseException exception) throws SAXParseException { throw exception; }

        public void fatalError(SAXParseException exception) throws SAXParseException { throw exception; }
    };

    private XmlTools()
    {
    }

    /** A decorative "component" in the display: heading + content. */
    public record Section(String title, String content)
    {
    }

    /** Transient state of a decoding run. */
    public static final class DecodeContext
    {
        final List<Section> sections = new ArrayList<>();
        final List<String> decodedNames = new ArrayList<>();
        final boolean pretty;
        final int shortenThreshold;

        public DecodeContext(final boolean pretty, final int shortenThreshold)
        {
            this.pretty = pretty;
            this.shortenThreshold = shortenThreshold;
        }

        public List<Section> sections()
        {
            return sections;
        }

        public List<String> decodedNames()
        {
            return decodedNames;
        }
    }

    // ================= parsing / serialisation =================

    private static DocumentBuilder builder(final boolean namespaceAware) throws Exception
    {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        factory.setNamespaceAware(namespaceAware);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

        try
        {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (final Exception ignore)
        {
            /* implementation doesn't support it – secure processing is already on */
        }

        factory.setExpandEntityReferences(false);
        factory.setIgnoringComments(false);

        final DocumentBuilder builder = factory.newDocumentBuilder();

        builder.setErrorHandler(QUIET);

        return builder;
    }

    public static Document parse(final String xml) throws Exception
    {
        return builder(true).parse(new InputSource(new StringReader(Bytes.stripBom(xml).trim())));
    }

    static Document parseSimple(final String xml) throws Exception
    {
        return builder(false).parse(new InputSource(new StringReader(xml.trim())));
    }

    /**
     * Lenient parsing: first strict; on failure (e.g. decoded XML declaration
     * mid-document or multiple root elements) as fragment wrapped in
     * {@code <fragment>}.
     */
    public static Document parseLenient(final String xml) throws Exception
    {
        try
        {
            return parse(xml);
        }
        catch (final Exception first)
        {
            final String stripped = XML_DECL.matcher(Bytes.stripBom(xml)).replaceFirst("");

            try
            {
                return parse("<fragment>" + stripped + "</fragment>");
            }
            catch (final Exception ignore)
            {
                throw first;
            }
        }
    }

    public static String serialize(final Node node, final boolean indent) throws Exception
    {
        final TransformerFactory factory = TransformerFactory.newInstance();

        // neutralise external references in stylesheets/DTDs (XXE)
        try
        {
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        }
        catch (final IllegalArgumentException ignore)
        {
            /* not supported by this implementation */
        }

        final Transformer transformer = factory.newTransformer();

        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        if (indent)
        {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        }

        final StringWriter writer = new StringWriter();

        transformer
            .transform(new DOMSource(node), new StreamResult(writer));

        return writer.toString().replace("\r\n", "\n").trim();
    }

    /** Remove whitespace-only text nodes (editor indentation). */
    public static void stripWhitespace(final Node node)
    {
        Node child = node.getFirstChild();

        while (child != null)
        {
            final Node next = child.getNextSibling();

            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank())
            {
                node.removeChild(child);
            }
            else if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                stripWhitespace(child);
            }

            child = next;
        }
    }

    // ================= decoding =================

    /**
     * Parses the XML text into a DOM, decodes embedded blobs recursively and
     * optionally shortens large values. Returns the resulting document as
     * (optionally indented) XML.
     */
    public static String prettyPrint(final String xml, final boolean decode, final DecodeContext context)
        throws Exception
    {
        final Document document = parse(xml);

        stripWhitespace(document);

        if (decode)
        {
            decodeEmbedded(document.getDocumentElement(),
                "/" + document.getDocumentElement().getNodeName(), 0, context);
        }

        if (context.shortenThreshold > 0)
        {
            shorten(document.getDocumentElement(), context.shortenThreshold);
        }

        return serialize(document, context.pretty);
    }

    /** Detected embedded content of a text value. */
    public record Decoded(String kind, String xml, Mqmd mqmd, int byteLength)
    {
    }

    /**
     * Checks whether a text looks like a base64/hex blob and contains MQMD or XML.
     *
     * @return the recognised content or {@code null} if the text is not a decodable blob
     */
    public static Decoded tryDecode(final String text)
    {
        if (text == null)
        {
            return null;
        }

        final String trimmed = text.trim();

        if (trimmed.length() < MIN_DECODE_LEN)
        {
            return null;
        }

        byte[] data = null;
        String kind = null;

        if (trimmed.length() % 2 == 0 && HEX.matcher(trimmed).matches())
        {
            data = Bytes.fromHex(trimmed);
            kind = "Hex";
        }
        else
        {
            final String compact = WS.matcher(trimmed).replaceAll("");

            if (compact.length() % 4 == 0 && B64.matcher(compact).matches())
            {
                try
                {
                    data = Base64.getDecoder().decode(compact);
                    kind = "Base64";
                }
                catch (final IllegalArgumentException ignore)
                {
                    return null;
                }
            }
        }

        if (data == null)
        {
            return null;
        }

        if (Mqmd.looksLikeMqmd(data))
        {
            return new Decoded(kind + " \u2192 MQMD", null, Mqmd.fromBinary(data), data.length);
        }

        String decodedText = Bytes.strictUtf8(data);

        if (decodedText == null)
        {
            decodedText = new String(data, StandardCharsets.ISO_8859_1);
        }

        final String decodedXml = Bytes.stripBom(decodedText).replace("\u0000", "").trim();

        if (decodedXml.startsWith("<") && decodedXml.endsWith(">") && !hasControlChars(decodedXml))
        {
            return new Decoded(kind + " \u2192 XML", decodedXml, null, data.length);
        }

        return null;
    }

    private static boolean hasControlChars(final String text)
    {
        for (int index = 0; index < text.length(); index++)
        {
            final char c = text.charAt(index);

            if (c < 0x20 && c != '\n' && c != '\r' && c != '\t')
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Recursively walks the DOM. Each text/CDATA node that is a pure blob
     * (MQMD or XML after decoding) is replaced in place by a comment and the
     * decoded content. Blobs in attribute values are rendered into separate
     * sections and the attribute value is replaced by a reference.
     */
    public static void decodeEmbedded(final Element element, final String path, final int depth,
        final DecodeContext context)
    {
        if (depth > MAX_DEPTH)
        {
            return;
        }

        final Document ownerDocument = element.getOwnerDocument();

        // decode blobs in attribute values (base64/hex in attributes, too)
        final NamedNodeMap attributes = element.getAttributes();

        for (int index = 0; index < attributes.getLength(); index++)
        {
            final Attr attr = (Attr) attributes.item(index);
            final Decoded decoded = tryDecode(attr.getValue());

            if (decoded != null)
            {
                final String name = attr.getName();
                final String rendered = renderDecoded(decoded, path + "@" + attr.getName(), depth + 1, context);

                context.sections.add(new Section(name + "  ·  " + decoded.kind() + "  ·  "
                    + decoded.byteLength() + " bytes  ·  " + path + "@" + attr.getName(), rendered));
                context.decodedNames.add(name);

                attr.setValue("[" + decoded.kind() + " decoded – see section '" + name + "']");
            }
        }

        final List<Node> children = new ArrayList<>();
        Node child = element.getFirstChild();

        while (child != null)
        {
            children.add(child);
            child = child.getNextSibling();
        }

        for (final Node node : children)
        {
            if (node instanceof Element childElement)
            {
                decodeEmbedded(childElement, path + "/" + childElement.getNodeName(), depth, context);
            }
            else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                final Decoded decoded = tryDecode(((CharacterData) node).getData());

                if (decoded == null)
                {
                    continue;
                }

                final List<Node> replacements = new ArrayList<>();

                replacements.add(ownerDocument.createComment(" " + decoded.kind() + " decoded (" + decoded.byteLength()
                    + " bytes) "));

                if (decoded.mqmd() != null)
                {
                    for (final Map.Entry<String, Object> entry : decoded.mqmd().toDisplay().entrySet())
                    {
                        final Element field = ownerDocument.createElement(entry.getKey());

                        field.setTextContent(String.valueOf(entry.getValue()));
                        replacements.add(field);
                    }
                }
                else
                {
                    try
                    {
                        final Document decodedDocument = parseLenient(decoded.xml());

                        stripWhitespace(decodedDocument);

                        final Element inner = decodedDocument.getDocumentElement();

                        decodeEmbedded(inner, path, depth + 1, context);

                        if ("fragment".equals(inner.getNodeName()) && !decoded.xml().startsWith("<fragment"))
                        {
                            // synthetic wrapper: use the children as fragment nodes
                            Node fragmentChild = inner.getFirstChild();

                            while (fragmentChild != null)
                            {
                                replacements.add(ownerDocument.importNode(fragmentChild, true));
                                fragmentChild = fragmentChild.getNextSibling();
                            }
                        }
                        else
                        {
                            // carry top-level elements and comments from the decoded document
                            Node topLevel = decodedDocument.getFirstChild();

                            while (topLevel != null)
                            {
                                if (topLevel.getNodeType() == Node.ELEMENT_NODE
                                    || topLevel.getNodeType() == Node.COMMENT_NODE)
                                {
                                    replacements.add(ownerDocument.importNode(topLevel, true));
                                }

                                topLevel = topLevel.getNextSibling();
                            }
                        }
                    }
                    catch (final Exception unparsable)
                    {
                        replacements.add(ownerDocument.createTextNode(decoded.xml()));
                    }
                }

                for (final Node replacement : replacements)
                {
                    element.insertBefore(replacement, node);
                }

                element.removeChild(node);

                context.decodedNames.add(element.getNodeName());
            }
        }
    }

    private static String renderDecoded(final Decoded decoded, final String path, final int depth,
        final DecodeContext context)
    {
        if (decoded.mqmd() != null)
        {
            final StringBuilder builder = new StringBuilder();

            RubyDebug.write(builder, decoded.mqmd().toDisplay(), 0);

            return builder.toString();
        }

        try
        {
            final Document document = parseLenient(decoded.xml());

            stripWhitespace(document);
            decodeEmbedded(document.getDocumentElement(), path, depth, context);

            if (context.shortenThreshold > 0)
            {
                shorten(document.getDocumentElement(), context.shortenThreshold);
            }

            return serialize(document, context.pretty);
        }
        catch (final Exception ignore)
        {
            return decoded.xml();
        }
    }

    // ================= shortening large values =================

    /**
     * Replaces all attribute and text values larger than {@code threshold}
     * characters that look like hex/base64 by their first 60 characters followed
     * by " … [shortened: N chars Hex, content: PDF]".
     */
    public static void shorten(final Element element, final int threshold)
    {
        final NamedNodeMap attributes = element.getAttributes();

        for (int index = 0; index < attributes.getLength(); index++)
        {
            final Attr attr = (Attr) attributes.item(index);
            final String replacement = shortened(attr.getValue(), threshold);

            if (replacement != null)
            {
                attr.setValue(replacement);
            }
        }

        Node child = element.getFirstChild();

        while (child != null)
        {
            if (child instanceof Element childElement)
            {
                shorten(childElement, threshold);
            }
            else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                final String replacement = shortened(((CharacterData) child).getData(), threshold);

                if (replacement != null)
                {
                    ((CharacterData) child).setData(replacement);
                }
            }

            child = child.getNextSibling();
        }
    }

    /** Shortened representation if the value is over threshold and looks binary (hex/base64). */
    public static String shortened(final String text, final int threshold)
    {
        if (text == null || text.length() <= threshold)
        {
            return null;
        }

        final String compact = WS.matcher(text).replaceAll("");

        if (compact.length() <= threshold)
        {
            return null;
        }

        final String kind;
        String magic = "";

        if (compact.length() % 2 == 0 && HEX.matcher(compact).matches())
        {
            kind = "Hex";
            magic = magic(Bytes.fromHex(compact.substring(0, Math.min(compact.length(), 32))));
        }
        // Base64 may be wrapped and indented, but blanks inside a line mean prose.
        else if (B64.matcher(compact).matches() && !INNER_BLANK.matcher(text).find())
        {
            kind = "Base64";

            try
            {
                magic = magic(
                    Base64.getDecoder().decode(compact.substring(0, Math.min(compact.length() / 4 * 4, 32))));
            }
            catch (final IllegalArgumentException ignore)
            {
            }
        }
        else
        {
            return null; // long ordinary text: keep
        }

        return compact.substring(0, Math.min(compact.length(), 60)) + " \u2026 [shortened: "
            + String.format("%,d", compact.length()) + " chars " + kind
            + (magic.isEmpty() ? "" : ", content: " + magic) + "]";
    }

    /** Recognises common file formats by header bytes. */
    private static String magic(final byte[] head)
    {
        if (head.length >= 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F')
        {
            return "PDF";
        }

        if (head.length >= 2 && head[0] == 'P' && head[1] == 'K')
        {
            return "ZIP/Office";
        }

        if (head.length >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G')
        {
            return "PNG";
        }

        if (head.length >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8)
        {
            return "JPEG";
        }

        if (head.length >= 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F')
        {
            return "GIF";
        }

        if (head.length >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b)
        {
            return "GZIP";
        }

        return "";
    }
}
