package beldetia.license;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads licenses from XML and verifies the vendor's signature of each. A file is all or nothing:
 * malformed XML or one signature that does not verify fails the whole of it.
 */
class XMLVerifier {

    static final String LICENSES = "licenses";
    static final String LICENSE = "license";
    static final String PRODUCT = "product";
    static final String TERM = "term";
    static final String EXPIRATION = "expiration";
    static final String ENVIRONMENT = "environment";
    static final String SIGNATURE = "signature";

    /**
     * The vendor's RSA public key, X.509 encoded. Its private half is not part of these sources.
     */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuxObyg/3q5qpWGc/50hvGS7fyxAtJrkuwA2/qAPBHgpMsTDMCl2u"
            + "u4d4WJZ79nffgDjz2T6cPUAMkLR9G/ZwP8RpWTuVgrgri5awgaYlKMNlOFJfYWEEPjhxhmbFt5wyAgLflnkVJ2JDhUjN0ksU"
            + "Irqe3p2k/N41RQLqI672gUWEz0IQ+qczUmm3lhkrCMzgeFuQ8uck7jsRXqds1g+Seeac0mDdxdNHtmNAQnvwzJ6IO8pSGr91"
            + "EkSLpo0GWoU4xiMyPBSwcJj85r2rkiBky6nITCT6a0Gif8O2Eqk1aBGG1pRLBbSJK8p8hBfjjNe6uNL95/ABLi2tc0vWgsLXHwIDAQAB";

    /**
     * Parses the licenses and verifies their signatures.
     *
     * @param is the license XML
     * @return the licenses read
     * @throws LicenseProcessingException if the XML is malformed or a signature does not verify
     */
    List<License> verifyXML(InputStream is) throws LicenseProcessingException {
        List<License> licenses = parse(is);
        for (License license : licenses) {
            if (!isSignedByVendor(license)) {
                throw new LicenseProcessingException("License signature does not verify: " + license, null);
            }
        }
        return licenses;
    }

    private static List<License> parse(InputStream is) throws LicenseProcessingException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
            if (!LICENSES.equals(root.getTagName())) {
                throw new IllegalArgumentException("The root element is not " + LICENSES);
            }
            List<License> licenses = new ArrayList<>();
            NodeList elements = root.getElementsByTagName(LICENSE);
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                licenses.add(new License(required(element, PRODUCT), required(element, TERM),
                        LocalDate.parse(required(element, EXPIRATION)), text(element, ENVIRONMENT),
                        required(element, SIGNATURE)));
            }
            return licenses;
        } catch (ParserConfigurationException | SAXException | IOException | RuntimeException e) {
            throw new LicenseProcessingException("Malformed license XML: " + e.getMessage(), e);
        }
    }

    private static String required(Element element, String name) {
        String value = text(element, name);
        if (value == null) {
            throw new IllegalArgumentException("A license has no " + name);
        }
        return value;
    }

    /**
     * @return the trimmed text of the named child, null when it is missing or empty
     */
    private static String text(Element element, String name) {
        NodeList children = element.getElementsByTagName(name);
        String value = children.getLength() == 0 ? "" : children.item(0).getTextContent().trim();
        return value.isEmpty() ? null : value;
    }

    private static boolean isSignedByVendor(License license) {
        String signed = String.join("\n", license.getProduct(), license.getTerm(),
                license.getExpiration().toString(), license.getEnvironment() == null ? "" : license.getEnvironment());
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
            signature.update(signed.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getMimeDecoder().decode(license.getSignature()));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
