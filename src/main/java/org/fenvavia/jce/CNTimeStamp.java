/*
 * Builds and reads signed timestamp structures. On the signing side, the certificate-chain
 * constructor sets fixed algorithm identifiers. Then update or updateRequest builds the DER
 * "original data" (version, type, hash content, random serial, time) and records signDate.
 * getEncoded then hashes and signs that data and wraps it in a SignedData-style ContentInfo. On
 * the reading side, the byte-array constructor parses an encoded response with FastTimeStamp,
 * copies its parts into the same fields, and verify checks the signature and the signer
 * certificate's end date. timeStampOriginalData, signDate and encryptedDigest are the state shared
 * between the build and encode calls.
 */
package org.fenvavia.jce;

import com.quatetix.device.local.WrapCard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CRLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import org.fenvavia.asn1.ASN1InputStream;
import org.fenvavia.asn1.ASN1Sequence;
import org.fenvavia.asn1.DERBoolean;
import org.fenvavia.asn1.DERConstructedSequence;
import org.fenvavia.asn1.DERConstructedSet;
import org.fenvavia.asn1.DEREncodable;
import org.fenvavia.asn1.DERGeneralizedTime;
import org.fenvavia.asn1.DERInputStream;
import org.fenvavia.asn1.DERInteger;
import org.fenvavia.asn1.DERObject;
import org.fenvavia.asn1.DERObjectIdentifier;
import org.fenvavia.asn1.DEROctetString;
import org.fenvavia.asn1.DEROutputStream;
import org.fenvavia.asn1.DERTaggedObject;
import org.fenvavia.asn1.DERUTCTime;
import org.fenvavia.asn1.pkcs.IssuerAndSerialNumber;
import org.fenvavia.asn1.pkcs.PKCSObjectIdentifiers;
import org.fenvavia.asn1.x509.AlgorithmIdentifier;
import org.fenvavia.asn1.x509.CertificateList;
import org.fenvavia.asn1.x509.TBSCertificateStructure;
import org.fenvavia.asn1.x509.X509CertificateStructure;
import org.fenvavia.asn1.x509.X509Name;
import org.fenvavia.jce.fastparser.DerUtil;
import org.fenvavia.jce.fastparser.FX509Certificate;
import org.fenvavia.jce.fastparser.Item;
import org.fenvavia.jce.fastparser.timestamp.FastTimeStamp;
import org.fenvavia.jce.interfaces.TimeStampInterface;
import org.fenvavia.jce.provider.X509CRLObject;
import org.fenvavia.jce.provider.X509CertificateObjectFP;
import org.fenvavia.util.TimeFormatUtil;

/**
 * 
 * 功能说明: java构造求时间戳数据结构
 */
public class CNTimeStamp 
	implements PKCSObjectIdentifiers, TimeStampInterface
{
	//时间戳请求结构中版本
	int					version;
	/**
	 * Signer-info version: read from the response in the parsing constructor, or fixed to 1 by the
	 * chain constructor; written into each SignerInfo by getEncoded.
	 */
	int					signerversion;
	//摘要算法标识
	Set					originalDataDigestAlgs;
	//数字证书集合
	Collection			certs;
	//CRL集合
	Collection			crls;
	//时间戳服务器证书结构
	X509CertificateStructure signCert;
	//时间戳服务器证书(tag+len+value)
	byte[] signCertByte;
	//签名值
	byte[]				encryptedDigest;
	//请求原文结构
	byte[]				timeStampOriginalData;
	//摘要算法标示
	String				digestAlgorithm;
	//签名算法标示
	String				digestEncryptionAlgorithm;
	//原文数据
	byte[]				contentData;
	/**
	 * Authenticated attributes re-wrapped as a SET (tag 0x31); verify checks the signature against
	 * exactly these bytes. Only the parsing constructor sets it, so it stays null for objects
	 * built from a certificate chain.
	 */
	private byte[] finalOriginalData = null;
	//时间戳签名时间
	Date				signDate;
	//响应结构中原文哈希值
	private byte[]		originalHashByte = null;
	//响应结构中签名时间
	private byte[]		timeByte = null;
	//序列号
	private String serialNumber = null;

	/**
	 * Set only by the parsing constructor, and only when the response carries a signer
	 * certificate; otherwise null.
	 */
	TBSCertificateStructure				signCertTBS;
	/**
	 * Parallel to certs: index i holds the same certificate as a raw ASN1Sequence. Only the
	 * parsing constructor fills it.
	 */
	DERObject[]							certsEncoded;
	Hashtable isAndsns;

	/**
	 * Defaults to true, so after update (which never touches it) the caller's flag alone decides
	 * whether getEncoded embeds certificates; updateRequest overwrites it with the request's
	 * boolean.
	 */
	private boolean isAttachServerCert = true;
	
	/**
	 * ID_TimeStamping is the second element of the original data built by update and
	 * updateRequest; ID_ct_TSTInfo types both the encapsulated content and the contentType
	 * attribute.
	 */
	static final String ID_TimeStamping 	= "1.3.6.1.5.5.7.3.8";
	static final String ID_ct_TSTInfo		= "1.2.840.113549.1.9.16.1.4";
	static final String ID_ts_contentType   = "1.2.840.113549.1.9.3";
	static final String ID_ts_messageDigest = "1.2.840.113549.1.9.4";
	static final String ID_ts_signingTime   = "1.2.840.113549.1.9.5";
	/**
	 * 
	 * 功能说明: 构造函数
	 */
	public CNTimeStamp()
	{
		
	}

	/**
	 * 
	 * @功能说明：创建时间戳请求
	 * @入参:originalHashData 原文哈希值；isAttachCert 是否包含数字证书
	 * @出参:请求的DER编码
	 */
	public byte[] createRequest( byte[] originalHashData, boolean isAttachCert )
		throws IOException
	{
		// Layout is SEQUENCE { INTEGER 1, SEQUENCE { SEQUENCE { OID }, OCTET STRING hash },
		// BOOLEAN }; updateRequest reads elements 1 and 2 of this layout by position.
		DERConstructedSequence	requestSequence = new DERConstructedSequence();
		DERObject version = new DERInteger(1);

		DERConstructedSequence	requestContent = new DERConstructedSequence();
		DERConstructedSequence	contentTypeSeq = new DERConstructedSequence();
		DERObjectIdentifier  contentType = new DERObjectIdentifier("1.2.156.10197.1.401.1");
		contentTypeSeq.addObject(contentType);
		
		DEROctetString digestValue = null;
		if(originalHashData != null){
			digestValue = new DEROctetString(originalHashData);
		}

		requestContent.addObject(contentTypeSeq);
		requestContent.addObject(digestValue);
		DERBoolean attchCert = new DERBoolean(isAttachCert);

		requestSequence.addObject(version);
		requestSequence.addObject(requestContent);
		requestSequence.addObject(attchCert);
		return requestSequence.getEncoded();
	}

	byte bPKCS7[] = null;

	FastTimeStamp fxPKCS7 = null;

	String provider = "";

	public CNTimeStamp( byte bSignContent[] )
		throws SecurityException,
		InvalidKeyException,
		NoSuchProviderException,
		java.security.NoSuchAlgorithmException,
		IOException,
		CRLException
	{		
		// FastTimeStamp returns Items as offset/length/tagsize positions into the input, so every
		// slice below reads from bPKCS7, which must be the same array that was parsed.
		fxPKCS7 = new FastTimeStamp();
		fxPKCS7.pkcs7Data(bSignContent);

		bPKCS7 = bSignContent;
		
		ArrayList alCerts = fxPKCS7.getCerts();
		certs = new ArrayList();
		certsEncoded = new DERObject[alCerts.size()];
		for ( int i = 0; i < alCerts.size(); i++ )
		{
			Item itCert = (Item) alCerts.get(i);
			// offset points at the value bytes, so starting at offset - tagsize copies the whole
			// tag+length+value; e.g. tagsize 4, length 300, offset 104 copies bytes 100..403, 304
			// bytes.
			byte bsCert[] = new byte[itCert.length+itCert.tagsize];
			
			System.arraycopy(bPKCS7,itCert.offset-itCert.tagsize,bsCert,0,
					bsCert.length);
			// Each certificate is decoded twice: once as an X509CertificateObjectFP in certs, and
			// once as a plain ASN1Sequence stored at the same index of certsEncoded.
			certs.add(new X509CertificateObjectFP(bsCert));
			
			ASN1InputStream ains = new ASN1InputStream(
					new ByteArrayInputStream(bsCert));
			try
			{
				ASN1Sequence derCert = (ASN1Sequence)ains.readObject();
				certsEncoded[i] = derCert;
			}
			catch( IOException ex )
			{
				// The read failure is turned into an unchecked exception that carries only the
				// message text.
				throw new RuntimeException(ex.getMessage());
			}
		}

		ArrayList alCrls = fxPKCS7.getCrls();
		crls = new ArrayList();
		for ( int i = 0; i < alCrls.size(); i++ )
		{
			Item itCrl = (Item) alCrls.get(i);
			// CRLs are cut out the same way as certificates; a read error here propagates as the
			// declared IOException.
			byte bsCrl[] = new byte[itCrl.length+itCrl.tagsize];
			System.arraycopy(bPKCS7,itCrl.offset-itCrl.tagsize,bsCrl,0,
					bsCrl.length);

			ByteArrayInputStream bIn = new ByteArrayInputStream(bsCrl);
			ASN1InputStream aIn = new ASN1InputStream(bIn);
			ASN1Sequence seq = (ASN1Sequence)aIn.readObject();
			CertificateList certList = new CertificateList(seq);
			crls.add(new X509CRLObject(certList));
		}

		// getItemDataAndTag returns tag+length+value; an empty result means no signer certificate,
		// which leaves signCert and signCertTBS null.
		Item signCertItem = fxPKCS7.getSignCert();
		
		//证书DER形式
		signCertByte = DerUtil.getItemDataAndTag(bPKCS7,signCertItem);
		//如果证书信息不为空
		if ( signCertByte.length != 0 )
		{
			//证书结构
			signCert = new X509CertificateStructure(
					(ASN1Sequence)DerUtil.getDerObject(signCertByte));
			signCertTBS = signCert.getTBSCertificate();
			Item item = fxPKCS7.getSignCert();
			byte bs[] = new byte[item.length];
			System.arraycopy(bSignContent,item.offset,bs,0,item.length);

			FX509Certificate fx = new FX509Certificate();
			fx.parse(bs, 0, bs.length);				
		}

		//原文摘要算法标识
		ArrayList daAl = fxPKCS7.getDigestAlgorithms();
		// A HashSet keeps each algorithm OID string once, so duplicate AlgorithmIdentifiers in the
		// response collapse to one entry.
		originalDataDigestAlgs = new HashSet();
		for ( int i = 0; i < daAl.size(); i++ )
		{
			Item daItem = (Item) daAl.get(i);
			byte ds[] = DerUtil.getItemDataAndTag(bPKCS7,daItem);
			ASN1InputStream daIn = new ASN1InputStream(ds);
			// a read error reaches the caller as the IOException this constructor declares
			ASN1Sequence asn = (ASN1Sequence)daIn.readObject();
			// Only the OID (element 0) of each AlgorithmIdentifier is kept; any parameters are
			// dropped.
			DERObjectIdentifier digestAlgOid = (DERObjectIdentifier) asn.getObjectAt(0);
			originalDataDigestAlgs.add(digestAlgOid.getId());
		}

		//版本号
		version = fxPKCS7.getVersion();
		//签名版本号
		signerversion = fxPKCS7.getSignInfoVersion();
		//原文
		Item rawDataItem = fxPKCS7.getRawData();
		// getItemData returns only the value bytes, without tag and length, unlike
		// getItemDataAndTag.
		contentData = DerUtil.getItemData(bPKCS7,rawDataItem);
		//原文哈希结构
		originalHashByte = fxPKCS7.getOriginalHashByte();
		//时间戳签名时间
		timeByte = fxPKCS7.getTimeByte();
		// 序列号
		this.serialNumber = fxPKCS7.getIssuerAndSerialNum().getSerialNumber().getSerialNumber().toString(16);
		//签名值
		Item digestItem = fxPKCS7.getDigest();
		encryptedDigest = DerUtil.getItemData(bPKCS7,digestItem); 

		//获得摘要算法和签名算法标示
		digestAlgorithm = fxPKCS7.getDigestAlgorithm();
		digestEncryptionAlgorithm = fxPKCS7.getDigestEncryptionAlgorithm();
		
		//将认证属性重新包装为SET（tag 0x31 + 长度 + 内容）作为验签原文
		Item authenticateAttrItem = fxPKCS7.getAuthenticatedAttributes();
		// In the SignerInfo the attributes carry an implicit [0] tag, but the signature covers
		// their SET encoding (getEncoded signs the 0x31 form and writes the 0xA0 form). The value
		// bytes are therefore rebuilt with a 0x31 header.
		byte [] authenticateAttriByte = DerUtil.getItemData(bPKCS7, authenticateAttrItem);
		int len = authenticateAttriByte.length;
		// lenList holds the DER length octets as decimal strings; finalLen adds one tag byte and
		// those octets. E.g. if len 200 yields two octets, finalLen = 200 + 1 + 2 = 203.
		ArrayList lenList = DerUtil.getLengthDer(len);
		int addLen = lenList.size();
		int finalLen = len + 1 + addLen;
		finalOriginalData = new byte[finalLen];
		finalOriginalData[0] = 0x31;
		for (int i=0; i<addLen; i++) {
			// parseInt then a byte cast keeps the bit pattern of values over 127; e.g. "200"
			// becomes (byte)-56, which is 0xC8.
			finalOriginalData[i+1] = (byte) Integer.parseInt((String)lenList.get(i));
		}
		// Content starts right after the tag byte and the addLen length octets.
		System.arraycopy(authenticateAttriByte, 0, finalOriginalData, addLen+1, len);
	}

	/**
	  * 
	  * @功能说明:按证书信息做时间戳请求
	  * @入参：certChain 用户证书链
	  */
	public CNTimeStamp(X509CertificateStructure[] certChain)
		throws SecurityException, InvalidKeyException, NoSuchProviderException, java.security.NoSuchAlgorithmException 
	{		
		// Create the set of Hash algorithms
		signerversion = 1;
		// Fixed versions and algorithm OID strings; these are the values getEncoded writes into
		// SignedData and SignerInfo.
		version = 1;
		certs = new ArrayList();
		crls = new ArrayList();
		originalDataDigestAlgs = new HashSet();
		originalDataDigestAlgs.add("1.2.156.10197.1.401.1");
		digestAlgorithm = "1.2.156.10197.1.401";
		// The signer must be the first element of the chain; an empty array throws
		// ArrayIndexOutOfBoundsException. The signer is also added to certs by the loop below, so
		// it is embedded with the rest of the chain.
		signCert = certChain[0];	    	    				    	
		for ( int i = 0; i < certChain.length; i++ )
		{
			certs.add(certChain[i]);
		}
		digestEncryptionAlgorithm = "1.2.156.10197.1.301.1";
	}

	/**
	  * 
	  * @功能说明：返回证书数组
	  * @出参：X509CertificateStructure[] 证书数组
	  */
	public X509CertificateStructure[] getCertificates()
	{
		// certs holds X509CertificateObjectFP instances after parsing, which are
		// X509CertificateStructure too, or the structures of a certificate chain.
		return (X509CertificateStructure[])certs.toArray(
				new X509CertificateStructure[0]);
	}

	/**
	  * 
	  * @功能说明：返回证书废除列表集合
	  */
	public Collection getCRLs()
	{
		// Returns the live collection rather than a copy, so changes made by callers alter this
		// object's state.
		return crls;
	}

	/**
	  * 
	  * @功能说明：返回签名证书结构
	  */
	public X509CertificateStructure getSigningCertificate() 
	{
		return signCert;
	}

	/**
	  * 
	  * @功能说明：get signCert byte
	  */
	public byte[] getSignCertByte(){
		return signCertByte;
	}

	/**
	  * 
	  * @功能说明：返回时间戳请求结构的版本号
	  */
	public int getVersion()
	{
		return version;
	}

	/**
	  * 
	  * @功能说明：返回签名信息结构的版本号
	  */
	public int getSigningInfoVersion()
	{
		return signerversion;
	}

	/**
	  * 
	  * @功能说明：返回签名数据的原文
	  * @出参：原文
	  */
	public byte[] getContentData()
	{
		return contentData;
	}

	/**
	  * 
	  * @功能说明：返回签名值
	  * @出参:签名值
	  */
	public byte[] getSignValue()
	{
		// Null after update or updateRequest until getEncoded computes the signature.
		return encryptedDigest;
	}

	/**
	  * 
	  * @功能说明：返回证书结构(TBS)
	  * @出参：证书结构(TBS)
	  */
	public TBSCertificateStructure getSignCertTBS()
	{
		return signCertTBS;
	}

	/**
	  * 
	  * @功能说明：返回已编码的证书集合
	  * @出参：已编码的证书集合
	  */
	public DERObject[] getCertEncoded()
	{
		return certsEncoded;
	}
	
	/**
	 * 
	 * 根据时间戳请求码流创建请求原文结构
	 * 
	 * @param request 时间戳请求数据的二进制制码流
	 * @throws IOException
	 */
	public void updateRequest( byte [] request ) throws IOException
	{
		// Expects the DER layout produced by createRequest; element 0 (version) is not checked,
		// and a different structure fails with ClassCastException or an index error.
		ASN1InputStream requestStream = new ASN1InputStream( request );
		DERObject requestObj = requestStream.readObject();
		ASN1Sequence requestSeq = (ASN1Sequence) requestObj;
		// The hash content sequence from the request is placed unchanged into the original data,
		// so its algorithm OID and hash come from the requester.
		ASN1Sequence originalHashDataContent = (ASN1Sequence) requestSeq.getObjectAt( 1 );
		DERBoolean isAttachCert = (DERBoolean) requestSeq.getObjectAt( 2 );
		isAttachServerCert = isAttachCert.isTrue();
		//请求结构序列号
		BigInteger serialNum = new BigInteger(64, new SecureRandom());
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		// "Zulu" is a time-zone alias for UTC, so the literal 'Z' in the pattern matches the
		// formatted time.
		TimeZone tz = TimeZone.getTimeZone("Zulu");
		dateformat.setTimeZone(tz);
		// Kept in a field so that getEncoded writes the same instant into the signingTime
		// attribute as is written here into the GeneralizedTime.
		signDate = new Date();
		String nowTime = dateformat.format(signDate);

		/**
		 *生成请求结构 
		 */
		DERConstructedSequence timeStampOriginalDataSequence = new DERConstructedSequence();
		//版本号
		DERObject version = new DERInteger(1);
		//时间戳数据OID标示
		DERObjectIdentifier contentType = new DERObjectIdentifier(ID_TimeStamping);
		//请求序列号
		DERInteger serialNumInt = new DERInteger(serialNum);
		//签发时间
		DERGeneralizedTime generalizedTime = new DERGeneralizedTime(nowTime);
				
		// Element order is version, type OID, hash content, serial, time; readers of this
		// structure rely on the positions.
		timeStampOriginalDataSequence.addObject(version);
		timeStampOriginalDataSequence.addObject(contentType);
		timeStampOriginalDataSequence.addObject(originalHashDataContent);
		timeStampOriginalDataSequence.addObject(serialNumInt);
		timeStampOriginalDataSequence.addObject(generalizedTime);
		timeStampOriginalData = timeStampOriginalDataSequence.getEncoded();
		encryptedDigest = null;
	}

	/**
	 * 功能说明：创建求时间戳请求
	 * 入参：
	 * @param digest 用户对原文的哈希值
	 * @throws IOException
	 */
	public void update( byte[] digest ) throws IOException
	{	    
		//请求结构序列号
		BigInteger serialNum = new BigInteger(64, new SecureRandom());
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		TimeZone tz = TimeZone.getTimeZone("Zulu");
		dateformat.setTimeZone(tz);
		signDate = new Date();
		String nowTime = dateformat.format(signDate);

		/**
		 * 生成请求结构 
		 */
		DERConstructedSequence timeStampOriginalDataSequence = new DERConstructedSequence();
		//版本号
		DERObject version = new DERInteger(1);
		//时间戳数据OID标示
		DERObjectIdentifier contentType = new DERObjectIdentifier(ID_TimeStamping);
        // Builds the hash content itself as SEQUENCE { SEQUENCE { OID }, OCTET STRING digest },
        // the same shape updateRequest takes from a request, but with this method's own fixed OID.
        DERConstructedSequence originalHashDataContent = new DERConstructedSequence();
        DERConstructedSequence hashTypeSeq = new DERConstructedSequence();
        DERObjectIdentifier hashType = new DERObjectIdentifier("1.2.156.10197.1.401");
        hashTypeSeq.addObject(hashType);
        DEROctetString originalHash = null;
        if(digest != null){
        	originalHash = new DEROctetString(digest);
        }
        originalHashDataContent.addObject(hashTypeSeq);
        originalHashDataContent.addObject(originalHash);
		//请求序列号
		DERInteger serialNumInt = new DERInteger(serialNum);
		//签发时间
		DERGeneralizedTime generalizedTime = new DERGeneralizedTime(nowTime);		
		// Same element order as updateRequest, so both paths give getEncoded the same layout.
		timeStampOriginalDataSequence.addObject(version);
		timeStampOriginalDataSequence.addObject(contentType);
		timeStampOriginalDataSequence.addObject(originalHashDataContent);
		timeStampOriginalDataSequence.addObject(serialNumInt);
		timeStampOriginalDataSequence.addObject(generalizedTime);
		
		timeStampOriginalData = timeStampOriginalDataSequence.getEncoded();		
		encryptedDigest = null;
	}

	/**
	 * 
	 * 功能说明：验证签名验证过程 

	 * @throws IOException 
	 * @throws InvalidKeyException 
	 * @throws NoSuchAlgorithmException 
	 */
	public boolean verify( byte[] cert ) throws NoSuchAlgorithmException, 
	InvalidKeyException, IOException
	{	
		// The check runs in two steps: the signature over finalOriginalData, then the
		// certificate's end date against the stamped time. A bad signature returns false before
		// any date work.
		boolean isSuccess = false;
		WrapCard wCard = new WrapCard();
		X509CertificateStructure x509Cert = null;
		// A null argument means the signer certificate embedded in the parsed response is used.
		if(cert == null){
			x509Cert = signCert;
			isSuccess = wCard.vefiySM3WithSM2Sign(finalOriginalData, signCert, encryptedDigest);
		}else{
			x509Cert = new X509CertificateStructure((ASN1Sequence)DerUtil.getDerObject(cert));
			isSuccess = wCard.vefiySM3WithSM2Sign(finalOriginalData, x509Cert, encryptedDigest);
		}
			
		if(!isSuccess)
			return false;
		
		try{
			Date endDate = x509Cert.getEndDate().getDate();
			String formatString = "yyyyMMddHHmmss";
			SimpleDateFormat newDateformat = new SimpleDateFormat(formatString);
			
			String tsTime = TimeFormatUtil.convertTimeFormat(getTimeByte(), formatString);
			
			// The result is true only when the certificate's end date is on or after the stamped
			// time; an equal time passes.
			int comRes = endDate.compareTo(newDateformat.parse(tsTime));
			if(comRes >= 0) {
				return isSuccess;
			}
			else{
				return false;
			}
		}catch(Exception e){
			// Any conversion or parse failure, including a missing time, is rethrown as
			// IOException.
			throw new IOException("convert timeFormat Exception" + e);
		}
	}

	/**
	  * 
	  * @功能说明：获取证书签发者
	  */
	private DERObject getIssuer( byte[] enc )
	{
		try 
		{
			DERInputStream    in = new DERInputStream(new ByteArrayInputStream(enc));
			DERConstructedSequence     seq = (DERConstructedSequence)in.readObject();
			return (DERObject)seq.getObjectAt((seq.getObjectAt(0) instanceof DERTaggedObject)?3:2);
		} 
		catch (IOException e) 
		{
			throw new Error("IOException reading from ByteArray: " + e);
		}
	}

	/**
	 * 
	 * @功能说明：获得签名消息的编码码流
	 * @入参：privateKey 签名私钥；isAttachCert 是否附带证书
	 * @出参：签名响应的二进制形式
	 */
	public byte[] getEncoded( byte[] privateKey, boolean isAttachCert )
	{		
		try
		{
			// update or updateRequest must have run first: they supply timeStampOriginalData and
			// signDate, and signCert must be set.
			WrapCard wCard = new WrapCard();
			// digestAlgorithms SET, one AlgorithmIdentifier with null parameters for each OID in
			// originalDataDigestAlgs.
			DERConstructedSet algos = new DERConstructedSet();
			Iterator algoIterator = originalDataDigestAlgs.iterator();

			while(algoIterator.hasNext())
			{
				//摘要算法标识对象 AlgorithmIdentifier
				AlgorithmIdentifier algorithmId =  new AlgorithmIdentifier(new DERObjectIdentifier((String)algoIterator.next()),null);
				algos.addObject(algorithmId);
			}				
			//ContentInfo 时间戳签名数据原文结构，额外加了OCTET STRING标示
			DERConstructedSequence contentinfo = new DERConstructedSequence();
			//OID 标示
			contentinfo.addObject(new DERObjectIdentifier(ID_ct_TSTInfo));			
			//TSTInfo,请求原文结构码流
			DEROctetString octets = new DEROctetString(timeStampOriginalData);	
			// 加标签0，contentInfo 中的content内容以Octet String包装，type[0]
			DERTaggedObject tagged = new DERTaggedObject(0,octets);   				
			// The original data goes in as an OCTET STRING under an explicit [0], giving
			// ContentInfo { OID, [0] OCTET STRING }.
			contentinfo.addObject(tagged);   

			//证书集合
			DERConstructedSet dercertificates = new DERConstructedSet();    
			Iterator certIterator = certs.iterator();
			while ( certIterator.hasNext() )
			{
				// Each certificate is re-encoded and read back as a DERObject so it can be added
				// to the SET.
				DERInputStream tempstream = new DERInputStream(
				new ByteArrayInputStream(
						((X509CertificateStructure)certIterator.
								next()).getEncoded()));
				dercertificates.addObject(tempstream.readObject());
			}
			DERConstructedSequence signerinfo = new DERConstructedSequence();
			//签名者信息版本
			signerinfo.addObject(new DERInteger(signerversion));
			// 签名者标识结构，此处标识签名证书，结构为IssuerAndSerialNumber
			byte[] bsIssuer   = signCert.getIssuer().getEncoded();
			ASN1InputStream ans = new ASN1InputStream(bsIssuer);
			ASN1Sequence  issuer = (ASN1Sequence)ans.readObject();
			// issuer and serial number
			IssuerAndSerialNumber isAnds = new IssuerAndSerialNumber( new X509Name( issuer ), signCert.getSerialNumber());
			signerinfo.addObject(isAnds);
			//签名者摘要算法标示
			signerinfo.addObject(new AlgorithmIdentifier(new DERObjectIdentifier(digestAlgorithm),null));
			
			//签名者经过签名原文以外的其他数据的标识
			DERConstructedSequence contentTypeAttribute = new DERConstructedSequence();
			DERObjectIdentifier contentTypeIden = new DERObjectIdentifier(ID_ts_contentType);			
			DERObjectIdentifier tstInfoIden = new DERObjectIdentifier(ID_ct_TSTInfo);
			DERConstructedSet tstInfoSet = new DERConstructedSet();
			tstInfoSet.addObject(tstInfoIden);			
			contentTypeAttribute.addObject(contentTypeIden);
			contentTypeAttribute.addObject(tstInfoSet);
			
			DERConstructedSequence signingTimeAttribute = new DERConstructedSequence();
			DERObjectIdentifier signingTimeIden = new DERObjectIdentifier(ID_ts_signingTime);		
			DERConstructedSet utcTimeSet = new DERConstructedSet();
			//签发时间
			DERUTCTime utcTime = new DERUTCTime(signDate);
			utcTimeSet.addObject(utcTime);
			signingTimeAttribute.addObject(signingTimeIden);
			signingTimeAttribute.addObject(utcTimeSet);
			
			DERConstructedSequence messageDigestAttribute = new DERConstructedSequence();
			DERObjectIdentifier tsDigestIden = new DERObjectIdentifier(ID_ts_messageDigest);			
			DERConstructedSet digestSet = new DERConstructedSet();
			//计算请求原文的哈希值
			byte [] tsInfoDigest = wCard.sm3(timeStampOriginalData, null, null);
			DEROctetString tsInfoDigestStr = new DEROctetString(tsInfoDigest);
			digestSet.addObject(tsInfoDigestStr);
			messageDigestAttribute.addObject(tsDigestIden);
			messageDigestAttribute.addObject(digestSet);
			
			DERConstructedSet tobeSignedOriginalSet = new DERConstructedSet();
			tobeSignedOriginalSet.addObject(contentTypeAttribute);
			tobeSignedOriginalSet.addObject(signingTimeAttribute);
			tobeSignedOriginalSet.addObject(messageDigestAttribute);
			// The SET encoding starts with tag 0x31; these exact bytes are what gets signed below.
			byte[] tobeSignedOriginalDataByte = tobeSignedOriginalSet.getEncoded();
			
			//根据签名结构得到待签名数据原文
			byte[] tobeWriteOrigianlDataByte = tobeSignedOriginalDataByte.clone();
			// The clone keeps the signed 0x31 bytes intact. Only the first byte becomes 0xA0, the
			// implicit [0] tag for authenticatedAttributes, and length and content stay the same.
			tobeWriteOrigianlDataByte[0] = (byte)0xA0;
			//作为签名数据其他属性放在签名结构中。
			ByteArrayInputStream tobeWriteArrayIn = new ByteArrayInputStream(tobeWriteOrigianlDataByte);
			ASN1InputStream tobeWriteIn = new ASN1InputStream(tobeWriteArrayIn);
			DEREncodable tobeWriteDer = tobeWriteIn.readObject();
			signerinfo.addObject(tobeWriteDer);
					
			// The signature value is made once for each update or updateRequest, which clear it.
			if(encryptedDigest == null){
				encryptedDigest = wCard.sm3WithSM2Sign(tobeSignedOriginalDataByte,signCert,privateKey);
			}	
			//签名者签名算法标识
			signerinfo.addObject(new AlgorithmIdentifier(
					new DERObjectIdentifier(digestEncryptionAlgorithm),
					null));
			
			signerinfo.addObject( new DEROctetString(encryptedDigest));
			
			DERConstructedSequence body = new DERConstructedSequence();
			
			//添加版本
			body.addObject(new DERInteger(version));
			//添加摘要算法标识
			body.addObject(algos);
			//添加整体时间戳原文
			body.addObject(contentinfo);
			//请求与调用方均要求时才附带证书
			if ( isAttachServerCert && isAttachCert )
			{
				// The tag replaces the SET tag, matching certificates [0] IMPLICIT in the
				// structure shown below.
				body.addObject(new DERTaggedObject(false,0,dercertificates));
			}
			//添加签名数据、签名信息
			DERConstructedSet signerinfos = new DERConstructedSet();
			signerinfos.addObject(signerinfo);
			body.addObject(signerinfos);

			//加pkcs7头，第一项为外层头，第二项为内层，标示signerinfo
			DERConstructedSequence whole = new DERConstructedSequence();
			//返回时间戳结构OID标示
			whole.addObject(new DERObjectIdentifier("1.2.156.10197.6.1.4.2.2"));
			// SignedData goes under an explicit [0] after the outer content-type OID.
			whole.addObject(new DERTaggedObject(0, body));
			/**notice
			 * 输出是全部包括如下
			 * 
				ContentInfo ::= SEQUENCE {
																						contentType ContentType,
																						content     
																						[0] EXPLICIT ANY DEFINED BY contentType
																						}
											  contentType  是 OID, type为id-signedData，该contentInfo为signedData类型
											  content 	是 SEQUENCE OF OBJECT

				SignedData ::= SEQUENCE {
			            version Version,
			            digestAlgorithms DigestAlgorithmIdentifiers,
			            contentInfo ContentInfo,
			            certificates
			                    [0] IMPLICIT ExtendedCertificatesAndCertificates
			                      OPTIONAL,
			            crls
			                    [1] IMPLICIT CertificateRevocationLists OPTIONAL,
			            signerInfos SignerInfos }
				SignerInfos ::= SET OF SignerInfo

				SignerInfo ::= SEQUENCE {
			            version Version,
			            issuerAndSerialNumber IssuerAndSerialNumber,
			            digestAlgorithm DigestAlgorithmIdentifier,
			            authenticatedAttributes
			                    [0] IMPLICIT Attributes OPTIONAL,
			            digestEncryptionAlgorithm
			                    DigestEncryptionAlgorithmIdentifier,
			            encryptedDigest EncryptedDigest,
			            unauthenticatedAttributes
			                    [1] IMPLICIT Attributes OPTIONAL }
			 */

			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DEROutputStream dout = new DEROutputStream(bOut);
			dout.writeObject(whole);
			dout.close();
			return bOut.toByteArray();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			// Any failure, including checked ones, surfaces as RuntimeException carrying only the
			// exception's text.
			throw new RuntimeException(ex.toString());
		}
	}

    /**
	  * 
	  * @功能说明：返回原文哈希值的byte形式，tag+len+value
	  * @出参：原文哈希值的byte形式，tag+len+value
	  */
	public byte[] getOriginalHashByte(){
		// Null unless the object was built by the parsing constructor.
		return originalHashByte;
	}

	/**
	  * 
	  * @功能说明：返回时间戳签名时间，tag+len+value
	  * @出参：时间戳签名时间，tag+len+value
	  */
	public byte[] getTimeByte(){
		return timeByte;
	}

	/**
	 * @功能说明：返回证书序列号
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @功能说明：设置证书序列号
	 */
	public void setSerialNumber(String serialNumber) {
		// Only changes what getSerialNumber returns; getEncoded takes the serial from signCert.
		this.serialNumber = serialNumber;
	}

	/**
	 * 
	  * @功能说明：返回摘要算法标示
	  * @出参：摘要算法标示
	 */
	public String getDigestAlgorithm(){
		return digestAlgorithm;
	}
	
	/**
	 * Returns the same field as getDigestAlgorithm.
	 */
	public String getHashDigestAlg(){
		return digestAlgorithm;
	}
}
