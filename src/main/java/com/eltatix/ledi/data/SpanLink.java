package com.eltatix.ledi.data;

/**
 * A matched piece of a text (an emotion token, say) with its type and place.
 */
public class SpanLink {

	/**
	 * The only type defined here; start and end give the piece's place in the text it was matched
	 * in.
	 */
	public static final int TYPE_PARSE_EMOTION = 1;

	private int type;
	private int start;
	private int end;
	private String body;

	public SpanLink(int type, int start, int end, String body) {
		this.type = type;
		this.start = start;
		this.end = end;
		this.body = body;
	}

	public int getType() {
		return type;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getBody() {
		return body;
	}
}
