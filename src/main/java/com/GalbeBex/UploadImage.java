/*
 * Uploads an image stream to actionUrl as one multipart/form-data POST and returns the server's
 * reply text. The first part carries the image bytes under the name photo, with strUid as the
 * filename. The flag then picks the trailing fields: 0 sends uid, old_name and old_third_dir, and
 * any other value sends tcid. The reply is read only on HTTP 200; on any other code, or on any
 * exception, the empty string is returned.
 */
package com.GalbeBex;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

// 头像文件以流的形式传输
public class UploadImage {
	/**
	 * The method closes fStream once it has been read, so the caller does not close it.
	 */
	public static String uploadImage(String actionUrl, InputStream fStream,
			int flag) {
		StringBuffer reply = new StringBuffer();// 服务器返回结果
		String result = "";
		try {
			URL url = new URL(actionUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			// Reads wait at most 5 seconds for data before timing out, which lands in the catch
			// and returns "".
			con.setReadTimeout(5 * 1000);
			con.setDoInput(true); // 允许输入
			con.setDoOutput(true); // 允许输出
			con.setUseCaches(false); // 不允许使用缓存

			// A fresh random boundary per request; each part opens with "--" + BOUNDARY + CRLF,
			// and the body closes with "--" + BOUNDARY + "--" + CRLF.
			String BOUNDARY = UUID.randomUUID().toString();
			String PREFIX = "--";
			String LINEND = "\r\n";
			String MULTIPART_FORM_DATA = "multipart/form-data";
			con.setRequestMethod("POST");
			con.setRequestProperty("connection", "keep-alive");
			con.setRequestProperty("Charsert", "UTF-8");
			con.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
					+ ";boundary=" + BOUNDARY);

			// 需要写的内容
			StringBuilder sb1 = new StringBuilder();
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			// 第一部分，头像图片
			sb1.append(PREFIX);
			sb1.append(BOUNDARY);
			sb1.append(LINEND);
			sb1.append("Content-Disposition: form-data; name=\"photo\"; filename=\""
					+ HttpGetServerData.strUid + "\"" + LINEND);
			sb1.append("Content-Type: image/png" + LINEND);
			sb1.append(LINEND);
			ds.write(sb1.toString().getBytes());

			// 写图像数据
			int bufferSize = 4096;
			// flag 0 copies the image in 1024-byte chunks; any other flag copies it in 4096-byte
			// chunks.
			if (flag == 0) {
				bufferSize = 1024;
			} else {
				bufferSize = 4096;
			}
			byte[] buffer = new byte[bufferSize];
			int length = 0;

			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}
			fStream.close();
			// This CRLF ends the binary data, so the next boundary starts on its own line.
			ds.write(LINEND.getBytes()); // 不能缺少
			// 第二部分，更新调用的请求
			StringBuilder sb = new StringBuilder();
			if (flag == 0) {
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINEND);
				sb.append("Content-Disposition: form-data; name=\"uid\""
						+ LINEND);
				sb.append(LINEND);
				sb.append(HttpGetServerData.strUid + LINEND);
				sb.append(LINEND);
				ds.write(sb.toString().getBytes());

				sb = new StringBuilder();
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINEND);
				sb.append("Content-Disposition: form-data; name=\"old_name\""
						+ LINEND);
				sb.append(LINEND);
				sb.append(GlobalVariables.upn + LINEND);
				sb.append(LINEND);
				ds.write(sb.toString().getBytes());

				sb = new StringBuilder();
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINEND);
				sb.append("Content-Disposition: form-data; name=\"old_third_dir\""
						+ LINEND);
				sb.append(LINEND);
				sb.append(GlobalVariables.uptd + LINEND);
				sb.append(LINEND);
				ds.write(sb.toString().getBytes());
			} else {
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINEND);
				sb.append("Content-Disposition: form-data; name=\"tcid\""
						+ LINEND);
				sb.append(LINEND);
				sb.append(TrackActivity.STR_TCID + LINEND);
				sb.append(LINEND);
				ds.write(sb.toString().getBytes());
			}

			// 请求结束标志
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
			ds.write(end_data);

			// 得到响应码
			ds.flush();
			// getResponseCode completes the request and blocks until the status line arrives.
			int res = con.getResponseCode();
			if (res == 200) {
				InputStream in = con.getInputStream();
				int ch;
				// The reply is read one byte at a time, each byte appended as a char.
				while ((ch = in.read()) != -1) {
					reply.append((char) ch);
				}

			}

			ds.close();
			result = reply.toString().trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
