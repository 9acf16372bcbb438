/*
 * Load-tests the card's RSA signing from many threads. main puts one Speed reporter and 50
 * TestCard workers on a 50-thread pool; Speed never finishes, so 49 workers start and the last one
 * waits until another returns. All workers share the keys, hash and Card that TestCard's static
 * block sets up once, and add their successes to okCount for Speed to read.
 */
package com.quatetix.device;

import com.quatetix.device.local.Card;

import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenvavia.util.PrintUtil;

public class MutilTest {
	static int threads = 50;

	public static void main(String[] args) {
		ExecutorService executorService = Executors.newFixedThreadPool(threads);
		executorService.execute(new Speed());
		for (int i = 0; i < threads; i++) {
			executorService.execute(new TestCard());
		}
	}

	public static int byte2int(byte[] buffer, int offset) {
		int num = 0;
		for (int i = 0; i < 4; i++) {
			int l = (0xff & buffer[i + offset]) << i * 8;
			num += l;
		}
		return num;
	}

	public static class TestCard implements Runnable {
		public static boolean running = true;
		/**
		 * Atomic because every worker increments it while Speed reads it.
		 */
		public static AtomicInteger okCount = new AtomicInteger();
		public static AtomicInteger exCount = new AtomicInteger();
		public static int failCount = 0;
		static Card card = null;
		/**
		 * 20 bytes, the length of a SHA-1 digest.
		 */
		static byte[] hash = "12345678123456781234".getBytes();
		static byte[] buffer = null;
		static int algId = Card.RSA_SHA1;
		static int rv = -1;
		static byte[] privateKey = null;
		static byte[] publicKey = null;
		static {
			int keysize = 1024;
			try {
				FileInputStream fis = new FileInputStream("private_" + keysize
						+ ".dat");
				privateKey = new byte[fis.available()];
				fis.read(privateKey);
				fis.close();
				System.out.println("private key");
				PrintUtil.printWithHex(privateKey);

				fis = new FileInputStream("public_" + keysize + ".dat");
				publicKey = new byte[fis.available()];
				fis.read(publicKey);
				fis.close();
				System.out.println("public key");
				PrintUtil.printWithHex(publicKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 获取CardInstance，每次只需要调用一次
			int rv = -1;

			card = Card.getInstance();
			// A null Card counts as a failed open, so running goes false and every run loop exits
			// at once.
			rv = card == null ? -1 : card.openDevice();
			if (rv != 0) {
				System.err.println("open device failed, rv[0x" + Integer.toHexString(rv) + "]");
				running = false;
			}

		}

		public void run() {

			while (running) {
				try {

					// A non-zero status ends only this worker; an exception is counted in exCount
					// and the loop tries again.
					byte[] buffer = card.externalSign(algId, hash, privateKey);
					int rv = byte2int(buffer, 0);
					if (rv != 0) {
						System.err.println("external sign failed, rv[0x"	+ Integer.toHexString(rv) + "]");
						return;
					} else {
						okCount.incrementAndGet();
					}
				} catch (Exception e) {
					e.printStackTrace();
					exCount.incrementAndGet();
				}

			}
		}
	}
}
