// Stand-in for the Alipay SDK's PayTask: nothing is ever paid; pay() answers resultStatus 6001
// (cancelled) in Alipay's "resultStatus={..};memo={..};result={..}" form, unless a test has called
// setPaidForTests(true), which makes it answer 9000 (paid).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean paidForTests;

	public PayTask(Activity activity) {
	}

	public static void setPaidForTests(boolean paid) {
		paidForTests = paid;
	}

	public String pay(String orderInfo) {
		if (paidForTests) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
