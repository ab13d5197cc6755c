// Stand-in for the UnionPay SDK's UPPayAssistEx: starts the given pay activity for a result
// (request code 10) with the transaction number; see PayActivity for its answer.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
	public static int startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvider,
			String orderInfo, String mode) {
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("tn", orderInfo);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, 10);
		return 0;
	}
}
