// Backend replacement (stands in for the app's image host): uploaded pictures and the default avatar.
package ledi.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Serves /uploads/NAME on any host: files kept by Store.keep, and "default.png" (the app's
 * ".../uploads%2Fdefault.png-thumb" avatar), a plain placeholder. A "-thumb", "-middle" or "-large"
 * suffix asks for the same picture.
 */
final class Media {

	private static byte[] avatar;

	static void routes(Router r) {
		r.open("GET", "/qrcode/(\\w+)\\.png", q -> new Router.Raw("image/png", qrcode(q.seg(1))));
		r.open("GET", "/uploads/(.+)", q -> {
			String name = q.seg(1).replaceFirst("-(thumb|middle|large)$", "");
			if (name.equals("default.png"))
				return new Router.Raw("image/png", avatar());
			Store.Upload u = Store.files.get(name);
			return u == null ? null : new Router.Raw(u.type, u.data);
		});
	}

	/** A person's code: the QR code of the text, as CaptureActivity decodes it. */
	private static byte[] qrcode(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++)
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A plain grey square: a placeholder, not a drawing. */
	private static byte[] avatar() throws IOException {
		if (avatar == null) {
			BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0xa8a8a8));
			g.fillRect(0, 0, 120, 120);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			avatar = out.toByteArray();
		}
		return avatar;
	}
}
