/*
 * Prints, once a second and forever, how many signatures the MutilTest workers finished in that
 * second: the change in okCount across a one-second sleep.
 */
package com.quatetix.device;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Speed implements Runnable {
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public void run() {
		int count = -1;
		System.out.println("时间           : 次数");
		while (true) {
			count = MutilTest.TestCard.okCount.get();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out.println(sdf.format(new Date()) + " : " + (MutilTest.TestCard.okCount.get() - count));
		}
	}
}
