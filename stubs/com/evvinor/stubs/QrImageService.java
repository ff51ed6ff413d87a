/*
 * Stand-in for the QR image service (http://qr.liantu.com/api.php), which can't be had here.
 * A GET of /api.php?...&w=...&text=... answers a PNG of the QR code of text, w pixels wide,
 * drawn with ZXing. It fetches no logo. ApiServer.start() serves it.
 */
package com.evvinor.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class QrImageService implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> query = ApiServer.form(exchange.getRequestURI().getRawQuery());
			int width = Integer.parseInt(query.get("w"));
			BitMatrix matrix = new QRCodeWriter().encode(query.get("text"), BarcodeFormat.QR_CODE, width, width);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(matrix, "png", png);
			ApiServer.send(exchange, 200, "image/png", png.toByteArray());
		} catch (WriterException | RuntimeException e) {
			ApiServer.send(exchange, 400, "text/plain", "bad request: " + e);
		} finally {
			exchange.close();
		}
	}
}
