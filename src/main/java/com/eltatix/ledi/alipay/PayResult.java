package com.eltatix.ledi.alipay;

import android.text.TextUtils;

/**
 * The payment SDK's answer, "resultStatus={9000};result={...};memo={...}", split into its parts.
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		// Splits only at a ";" that starts the next known key, so a ";" inside a value stays.
		for (String part : rawResult.split(";(?=(resultStatus|result|memo)=\\{)")) {
			if (part.startsWith("resultStatus")) {
				resultStatus = getValue(part, "resultStatus");
			} else if (part.startsWith("result")) {
				result = getValue(part, "result");
			}
		}
	}

	/** "key={value}" gives "value". */
	private static String getValue(String content, String key) {
		String prefix = key + "={";
		// lastIndexOf takes the final "}", so braces inside the value stay in it; null when the
		// prefix or closing brace is missing.
		int end = content.lastIndexOf("}");
		if (!content.startsWith(prefix) || end < prefix.length()) {
			return null;
		}
		return content.substring(prefix.length(), end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
