// Stand-in for the EaseMob chat SDK's ImageMessageBody: the image file of a chat message.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {
	final File file;

	public ImageMessageBody() {
		this(null);
	}

	public ImageMessageBody(File file) {
		this.file = file;
	}

	public String getLocalUrl() {
		return file == null ? null : file.getAbsolutePath();
	}
}
