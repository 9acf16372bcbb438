/*
 * Runs one RSA sign-and-verify round trip on the native card device and prints each step. main
 * gets the shared Card, signs with the key in private_1024.dat, verifies that signature with
 * public_1024.dat, and closes the device. On each failure it prints the status in hex and returns
 * early.
 */
package com.quatetix.device;

import com.quatetix.device.local.Card;

import java.io.FileInputStream;

import org.fenvavia.util.PrintUtil;

public class CardTest1 {
	static String provider="card";
	static int keysize=1024;
	
	public static void main(String[] args) throws Exception {

		byte[] buffer = null;
		int rv = 0;

		// getInstance already opens the device once, and returns null when that open fails.
		Card card = Card.getInstance();
		if (card == null) {
			return; // getInstance has printed why
		}
		rv = card.openDevice();
		if (rv != 0) {
			System.err.println("open device failed, rv[0x" + Integer.toHexString(rv) + "]");
			return;
		}

		int algId = Card.RSA_SHA1;
		// The raw ASCII bytes of "1234" serve as the hash; nothing is digested here.
		byte[] hash = "1234".getBytes();
		byte[] privateKey = "1234".getBytes();
        FileInputStream fis=new FileInputStream("private_"+keysize+".dat");
        privateKey=new byte[fis.available()];
        fis.read(privateKey);
        fis.close();
        System.out.println("private key");
        PrintUtil.printWithHex(privateKey);
		buffer = card.externalSign(algId, hash, privateKey);
		// The first four bytes of each reply are a little-endian status, zero on success; the
		// remaining bytes are the payload.
		rv = byte2int(buffer, 0);
		byte[] result= null;
		if (rv != 0) {
			System.err.println("external sign failed, rv[0x"	+ Integer.toHexString(rv) + "]");
			card.closeDevice();
			return;
		}

		result = new byte[buffer.length - 4];
		System.out.println("external sign successful");
		System.arraycopy(buffer, 4, result, 0, buffer.length - 4);
		System.out.println("sign value");
        PrintUtil.printWithHex(result);

        fis=new FileInputStream("public_"+keysize+".dat");
        byte[] publicKey=new byte[fis.available()];
        fis.read(publicKey);
        fis.close();
        System.out.println("public key");
        PrintUtil.printWithHex(publicKey);
		buffer = card.externalVerify(algId, hash, result, publicKey);
		rv = byte2int(buffer, 0);
		if (rv != 0) {
			System.err.println("external verify failed, rv[0x" + Integer.toHexString(rv) + "]");
			card.closeDevice();
			return;
		}
		result = new byte[buffer.length - 4];
		System.out.println("external verify successful");
		System.arraycopy(buffer, 4, result, 0, buffer.length - 4);
		// The call status alone does not mean the signature matched; a first payload byte of 0
		// does.
		if (result[0] == 0) {
			System.out.println("verfiy successful");
		} else {
			System.out.println("verfiy failed");
		}
		rv = card.closeDevice();
		if (rv != 0) {
			System.err.println("closs device failed, rv[0x" + Integer.toHexString(rv) + "]");
			return;
		}

		System.out.println("close device successful");
	}

	/**
	 * Little-endian decode, e.g. {0x01,0x02,0,0} at offset 0 gives 1 + 512 = 513; needs offset+4
	 * within the array.
	 */
	public static int byte2int(byte[] buffer, int offset){
		int num=0;
		for(int i=0;i<4;i++){
			int l=(0xff&buffer[i+offset])<<i*8;
			num+=l;
		}
		return num;
	}
		
	/**
	 * Treats the bytes from offset to the end as decimal text; empty or non-digit input makes
	 * Long.parseLong throw.
	 */
	public static long byte2long(byte[] buffer, int offset){
		byte[] tmp=new byte[buffer.length-offset];
		System.arraycopy(buffer, offset, tmp, 0, tmp.length);
		long n=Long.parseLong(new String(tmp));
		
		return n;
	}
}
