/*
 * Pulls signer data out of DER-encoded PKCS#7 SignedData. getAttributeSignValueAndCert walks
 * ContentInfo, SignedData and the first SignerInfo into six byte slots: certificates, signature,
 * signed attributes, digest, content and an unsigned value. getAttrsFromP7 then re-parses the
 * signed-attribute slot and turns contentType, signingTime and messageDigest into strings.
 * Attributes are recognised by comparing OIDs with the CMSAttributes constants, and the
 * messageDigest helper serves both forms in which signed attributes appear.
 */
package org.fenvavia.util;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

import org.fenvavia.asn1.ASN1EncodableVector;
import org.fenvavia.asn1.BERSet;
import org.fenvavia.asn1.DERConstructedSequence;
import org.fenvavia.asn1.DERConstructedSet;
import org.fenvavia.asn1.DERInputStream;
import org.fenvavia.asn1.DERObjectIdentifier;
import org.fenvavia.asn1.DEROctetString;
import org.fenvavia.asn1.DERSet;
import org.fenvavia.asn1.DERTaggedObject;
import org.fenvavia.asn1.DERUTCTime;
import org.fenvavia.util.encoders.Base64;
import org.bouncycastle.asn1.cms.CMSAttributes;

/**
 * Walks PKCS#7 SignedData by element positions, with the optional fields told apart by their
 * types and attributes by their OIDs. Unexpected layouts surface as ClassCastException or index
 * errors.
 */
public class GetP7InfoUtil {
	/**
	 * 解析P7签名数据，提取签名属性值
	 * @param p7sign
	 * @return String[3]
	 * 			[0]-contentType，[1]-signingTime，[2]-messageDigest值(Base64)
	 * @throws Exception
	 */
    public static String[] getAttrsFromP7(byte[] p7sign) throws Exception {

        // Slots stay null for absent attributes; all three are null when there are no signed
        // attributes.
        String[] attrsStrings = new String[3];

        byte[][] infos = getAttributeSignValueAndCert(p7sign);

        // infos[2] is null when SignerInfo element 3 is neither a tagged object nor a set, that
        // is, when no signed attributes were found.
        if ((infos == null) || (infos.length < 3) || (infos[2] == null)) {
            return attrsStrings;
        }

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(infos[2]);
        if (byteArrayInputStream == null)
            throw new Exception("construct ByteArrayInputStream is null");

        DERInputStream derInputStream = new DERInputStream(byteArrayInputStream);
        if (derInputStream == null)
            throw new Exception("construct DERInputStream is null");
        // Both branches of getAttributeSignValueAndCert write slot 2 with a SET encoding, so it
        // reads back as a set of attribute sequences.
        DERConstructedSet derSet = (DERConstructedSet) derInputStream.readObject();
        if (derSet == null)
            throw new Exception("get DERConstructedSet is null");

        // Attributes are matched by OID, so their order does not matter here.
        for (int i = 0; i < derSet.getSize(); i++) {
            DERConstructedSequence attrSequence = (DERConstructedSequence) derSet.getObjectAt(i);
            DERObjectIdentifier derObjectIdentifier = (DERObjectIdentifier) attrSequence.getObjectAt(0);
            if (attrSequence != null) {
                // Each attribute is SEQUENCE { OID, SET of values }; only the first value is read.
                DERConstructedSet attrSet = (DERConstructedSet) attrSequence.getObjectAt(1);
                if (CMSAttributes.contentType.getId().equals(derObjectIdentifier.getId())) {
                    DERObjectIdentifier contentTypeIdentifier = (DERObjectIdentifier) attrSet.getObjectAt(0);
                    attrsStrings[0] = contentTypeIdentifier.toString();
                } else if (CMSAttributes.signingTime.getId().equals(derObjectIdentifier.getId())) {

                    DERUTCTime utcTime = (DERUTCTime) attrSet.getObjectAt(0);
                    DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

                    // Gives a 14-digit yyyyMMddHHmmss string in the JVM default time zone, which
                    // SimpleDateFormat uses unless it is set otherwise.
                    attrsStrings[1] = dateFormat.format(utcTime.getDate());
                } else if (CMSAttributes.messageDigest.getId().equals(derObjectIdentifier.getId())) {

                    DEROctetString derOctetString = (DEROctetString) attrSet.getObjectAt(0);
                    // The digest is returned as Base64 text, unlike slot 3 of
                    // getAttributeSignValueAndCert, which holds the raw bytes.
                    attrsStrings[2] = Base64.encode_str(derOctetString.getOctets());
                }
            }
        }
        return attrsStrings;
    }

    
	/**
	 * 解析P7sign数据，并获取sign, attribute, messageDigest, cert, unsigned
	 * @param p7sign
	 * @return byte[6][]
	 * 				[0]-cert，[1]-digestSign，[2]-signedAttribute，[3]-digest，[4]-content，[5]-unsigned
	 * @throws Exception
	 */
    public static byte[][] getAttributeSignValueAndCert(byte[] p7sign)
            throws Exception {
        // Any slot whose field is missing stays null; the whole result is null only when a
        // required step yields null.
        byte[][] rets = new byte[6][];

        DERInputStream derInputStream = new DERInputStream(new ByteArrayInputStream(p7sign));
        if (derInputStream == null) {
            return null;
        }

        DERConstructedSequence contentinfo = (DERConstructedSequence) derInputStream.readObject();
        if (contentinfo == null) {
            return null;
        }

        // ContentInfo is SEQUENCE { contentType OID, [0] content }; element 1 wraps the
        // SignedData.
        DERTaggedObject tagObj = (DERTaggedObject) contentinfo.getObjectAt(1);
        if (tagObj == null) {
            return null;
        }
        // SignedData elements are 0 version, 1 digestAlgorithms and 2 encapsulated content, then
        // optional [0] certificates and [1] CRLs, and last the signerInfos set.
        DERConstructedSequence body = (DERConstructedSequence) tagObj.getObject();
        if (body == null) {
            return null;
        }

        // Encapsulated content is an OID plus an optional [0] octet string; a detached signature
        // has only the OID, so size 1 leaves slot 4 null.
        DERConstructedSequence contextObj = (DERConstructedSequence) body.getObjectAt(2);
        if ((contextObj != null) && (contextObj.size() >= 2)) {
            DERTaggedObject contextTagged = (DERTaggedObject) contextObj.getObjectAt(1);
            DEROctetString derOctetString = (DEROctetString) contextTagged.getObject();
            rets[4] = derOctetString.getOctets();
        }

        // Body element 3 is the certificates field when it is tagged [0]. Slot 0 holds the whole
        // encoded certificate list.
        Object certObj = body.getObjectAt(3);
        if ((certObj instanceof DERTaggedObject) && (((DERTaggedObject) certObj).getTagNo() == 0)) {
            DERConstructedSequence dercertificates = (DERConstructedSequence) ((DERTaggedObject) certObj).getObject();
            rets[0] = dercertificates.getEncoded();
        }

        // The last body element is signerInfos. Only the first signer is read.
        DERConstructedSet signerinfos = (DERConstructedSet) body.getObjectAt(body.size() - 1);
        if (signerinfos == null) {
            return null;
        }
        DERConstructedSequence signerinfo = (DERConstructedSequence) signerinfos.getObjectAt(0);
        if (signerinfo == null) {
            return null;
        }

        // The signature is element 4 of SignerInfo, or element 5 when signed attributes shift it there.
        int signatureIndex = (signerinfo.getObjectAt(3) instanceof DERConstructedSequence) ? 4 : 5;
        if (signerinfo.size() > signatureIndex) {
            DEROctetString digest = (DEROctetString) signerinfo.getObjectAt(signatureIndex);
            if (digest == null)
                return null;
            rets[1] = digest.getOctets();
        } else {
            // A SignerInfo too short to hold the signature leaves slot 1 null.
            rets[1] = null;
        }

        Object attributes = signerinfo.getObjectAt(3);
        if ((attributes instanceof DERTaggedObject)) {
            DERTaggedObject taggedAttributes = (DERTaggedObject) attributes;
            // The [0] content is read as a sequence. Its elements are copied into a BERSet whose
            // DER encoding carries the SET tag instead of [0], which is the form getAttrsFromP7
            // parses back.
            DERConstructedSequence attributeList = (DERConstructedSequence) taggedAttributes.getObject();
            if (attributeList != null) {
                ASN1EncodableVector attributeVector = new ASN1EncodableVector();
                for (int i = 0; i < attributeList.size(); i++) {
                    attributeVector.add(attributeList.getObjectAt(i));
                }
                DERSet attributeDerSet = new BERSet(attributeVector);
                rets[2] = attributeDerSet.getDEREncoded();

                rets[3] = messageDigest(attributeList.getObjects());
            }
        } else if ((attributes instanceof DERConstructedSet)) {
            DERConstructedSet attributeSet = (DERConstructedSet) attributes;
            rets[2] = attributeSet.getEncoded();

            rets[3] = messageDigest(attributeSet.getObjects());

        }

        // The element after the signature, when present, holds unsigned attributes. Slot 5 takes
        // the first value of their second element.
        if (signerinfo.size() > signatureIndex + 1) {
            DERTaggedObject unauthenticatedTagged = (DERTaggedObject) signerinfo.getObjectAt(signatureIndex + 1);
            if (unauthenticatedTagged == null) {
                return null;
            }
            DERConstructedSequence unauthenticatedAttributeSequence = (DERConstructedSequence) unauthenticatedTagged.getObject();

            // Element 1 of the attribute is its value set; element 0, the attribute OID, is not
            // compared here.
            DERConstructedSet timeStampSet = (DERConstructedSet) unauthenticatedAttributeSequence.getObjectAt(1);

            DERConstructedSequence timeStampConstructedSequence = (DERConstructedSequence) timeStampSet.getObjectAt(0);
            rets[5] = timeStampConstructedSequence.getEncoded();
        }

        return rets;
    }

    /**
     * The value of the messageDigest attribute, looked up by OID; null when it is absent.
     */
    private static byte[] messageDigest(Enumeration attributes) {
        // Each element is an attribute SEQUENCE { OID, SET of values }; the first match wins, and
        // the octets of its first value are returned.
        while (attributes.hasMoreElements()) {
            DERConstructedSequence attributeSequence = (DERConstructedSequence) attributes.nextElement();
            if (CMSAttributes.messageDigest.getId().equals(((DERObjectIdentifier) attributeSequence.getObjectAt(0)).getId())) {
                DERConstructedSet valueSet = (DERConstructedSet) attributeSequence.getObjectAt(1);
                return ((DEROctetString) valueSet.getObjectAt(0)).getOctets();
            }
        }
        return null;
    }
}
