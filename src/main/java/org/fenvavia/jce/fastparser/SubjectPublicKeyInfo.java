package org.fenvavia.jce.fastparser;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;

import org.fenvavia.jce.provider.BouncyCastleProvider;

/**
 * This is a handy Class which can be used to get a Public Key from a
 * byte array representing a SubjectPublicKeyInfo sequence according to
 * X.509 standard
 */
public class SubjectPublicKeyInfo
{
	private Item alg;
	private Item param;
	private Item pkn;
	private Item pke;

	/**
	 * Compared with the algorithm OID bytes at alg.offset, without tag or length; only a match
	 * lets parse fill pkn and pke.
	 */
	private static byte[] rsaAlgByte =
	{
		0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0xD, 1, 1, 1
	};

    /**
     * Returns the Item with the algorithm OID
     *
     * @return Item describing algorithm
     */
	public final Item getAlg()
	{
		return alg;
	}

    /**
     * Returns the Item with the algorithm parameters
     *
     * @return Item describing algorithm parameters
     */
	public final Item getParam()
	{
		return param;
	}

    /**
     * Returns the Item with the PublicKey Modulus
     *
     * @return Item describing the modulus
     */
	public final Item getPkn()
	{
		return pkn;
	}

    /**
     * Returns the Item with the PublicKey Exponent
     *
     * @return Item describing the exponent
     */
	public final Item getPke()
	{
		return pke;
	}

	/**
	 * @param cert byte array with a valid X.509 Certificate in DER encoding
	 * @return the RSA PublicKey read from the byte array, or null
	 */
	public PublicKey getPublicKey(byte[] cert)
	{
		// Every failure path returns null rather than throwing.
		if(cert == null || pke == null || pkn == null)
			return null;

		// Keeps the copies below inside cert when an Item came from a different or shorter array.
		if(!isWithin(cert, pkn) || !isWithin(cert, pke))
			return null;

		byte[] _pkn = new byte[pkn.length];
		byte[] _pke = new byte[pke.length];

		System.arraycopy(cert, pkn.offset, _pkn, 0, pkn.length);
		System.arraycopy(cert, pke.offset, _pke, 0, pke.length);

		if(DerUtil.debug)
		{
			DerUtil.printBytes(_pkn, 0, _pkn.length, 16);
			DerUtil.printBytes(_pke, 0, _pke.length , 16);
		}

		try
		{
			// An empty modulus or exponent gives null.
			if(_pke.length > 0 && _pkn.length > 0)
			{
				if(DerUtil.debug)
					System.out.println("PKE=" + new BigInteger(_pke) + "\nPKN=" + new BigInteger(_pkn));

				// Runs on every call; Security.addProvider leaves an already installed provider of
				// the same name in place and returns -1.
				Security.addProvider(
				new BouncyCastleProvider());

				KeyFactory kf = null;
				PublicKey pkey = null;

                                // new BigInteger(byte[]) reads two's complement, so the leading
                                // 0x00 of a DER INTEGER keeps a modulus with its top bit set
                                // positive.
                                RSAPublicKeySpec pub =new RSAPublicKeySpec(new BigInteger(_pkn),new BigInteger(_pke));

                                 kf =  KeyFactory.getInstance("RSA","BC");

                                 pkey  = kf.generatePublic(pub);

                                 return pkey;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	private static boolean isWithin(byte[] buf, Item item)
	{
		// Written as offset <= buf.length - length so that offset + length cannot overflow int.
		// For example, offset 10, length 5 and buf 15 pass, since 10 <= 10.
		return item.offset >= 0 && item.length >= 0
			&& item.offset <= buf.length - item.length;
	}

	/**
	 * Creating an instance of this Class
	 */
	public SubjectPublicKeyInfo()
	{
		alg = new Item();
		param = new Item();
		pkn = new Item();
		pke = new Item();
	}

	/**
	 * Creating an instance of this Class
	 */
	public SubjectPublicKeyInfo(byte[] cert, Item itemSpki)
	{
		alg = new Item();
		param = new Item();
		pkn = new Item();
		pke = new Item();
		parse(cert, itemSpki.offset, itemSpki.length);
	}

	private void parse(byte[] cert, int spkioffs, int spkilen)
	{
		Item tmpitem;
		int offs = 0;

		// Create Item with SPKI in it...
		// At Lower Level there SHOULD be 2 Objects
		// 1 Algorithm ID and one the Subject Public
		// Key.
		ArrayList spki = new ArrayList();
		ArrayList alglay = new ArrayList();

		// The first top-level element is the algorithm identifier and the second the key; fewer
		// elements leave the corresponding Items empty.
		DerUtil.parseSequence(cert, spkioffs, spkilen, spki);

		if(spki.size() > 0)
		{
			tmpitem = new Item((Item)spki.get(0));

			DerUtil.parseSequence(cert, tmpitem.offset, tmpitem.length, alglay);

			if(alglay.size() > 0)
				alg = new Item((Item)alglay.get(0));

			if(DerUtil.debug)
			{
				System.out.println("algorithm=" + DerUtil.toDERObjectIdentifier
				(cert, alg.offset, alg.length));
			}

			if(alglay.size() > 1 )
				param = new Item((Item)alglay.get(1));

			alglay.clear();
		}

		// For any other algorithm, or when the key element is absent, pkn and pke remain the empty
		// Items from the constructor.
		if(spki.size() > 1 &&
		DerUtil.isEqual(cert, alg.offset, rsaAlgByte, 0, rsaAlgByte.length))
		{
			tmpitem = new Item((Item)spki.get(1));
			// Eat up Tag for bitstring, well, make it a real
			// RSA Stream and not a bitstring
			offs = tmpitem.offset;
			DerUtil.computeOffset(cert, tmpitem, offs, 0);
			DerUtil.parseSequence(cert, tmpitem.offset + offs, tmpitem.length, alglay);

			// Index 0 is taken as the modulus and index 1 as the exponent.
			if(alglay.size() > 0)
				pkn = new Item((Item)alglay.get(0));

			if(alglay.size() > 1)
				pke = new Item((Item)alglay.get(1));

			if(DerUtil.debug)
			{
				System.out.println("PKN=" + pkn + "\nPKE=" + pke);
			}
		}
	}
}
