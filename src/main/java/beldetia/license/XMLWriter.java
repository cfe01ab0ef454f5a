package beldetia.license;

import java.io.OutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes licenses, signatures included, in the format that {@link XMLVerifier} reads.
 */
class XMLWriter {

    /**
     * @param licenses the licenses to write
     * @param os the stream to write to
     */
    void writeXML(List<License> licenses, OutputStream os) throws ParserConfigurationException, TransformerException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement(XMLVerifier.LICENSES);
        document.appendChild(root);
        for (License license : licenses) {
            Element element = document.createElement(XMLVerifier.LICENSE);
            root.appendChild(element);
            append(element, XMLVerifier.PRODUCT, license.getProduct());
            append(element, XMLVerifier.TERM, license.getTerm());
            append(element, XMLVerifier.EXPIRATION, String.valueOf(license.getExpiration()));
            append(element, XMLVerifier.ENVIRONMENT, license.getEnvironment());
            append(element, XMLVerifier.SIGNATURE, license.getSignature());
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(os));
    }

    /**
     * Adds a child element with the value as its text, nothing when the value is null.
     */
    private static void append(Element parent, String name, String value) {
        if (value != null) {
            Element child = parent.getOwnerDocument().createElement(name);
            child.setTextContent(value);
            parent.appendChild(child);
        }
    }
}
