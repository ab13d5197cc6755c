// Stand-in for the UnionPay SDK's PayActivity: answers at once with pay_result "cancel" (unpaid),
// or "success" only after a test has called setPaidForTests(true).
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
	private static volatile boolean paidForTests;

	public static void setPaidForTests(boolean paid) {
		paidForTests = paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("pay_result", paidForTests ? "success" : "cancel"));
		finish();
	}
}
