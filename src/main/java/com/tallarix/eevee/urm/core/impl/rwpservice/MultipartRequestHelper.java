/*
 * Overrides the POST step of RequestHelper to send the params as a multipart/form-data body, so
 * File values can be uploaded. doPost picks a time-based boundary, sets headers and timeouts, then
 * writes one part per param in map order: File values as raw bytes read whole into memory, all
 * others as UTF-8 text from toString, and finally the closing delimiter. Text goes through a
 * PrintWriter while file bytes go straight to the underlying stream, so the writer is flushed
 * around every raw write to keep the two in order.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

/**
 * Implementation of the {@link RequestHelper} that sends up multipart requests
 * so that you can send files
 * 
 */
public class MultipartRequestHelper extends RequestHelper {
	
	private static final String CRLF = "\r\n";
	

	@Override
	protected void doPost(Map<String, Object> params, boolean isJson, HttpURLConnection connection) throws Exception, IOException, UnsupportedEncodingException {
		String charset = StandardCharsets.UTF_8.name();
		// Fifteen dashes plus the clock in hex, e.g. 1000 ms gives "---------------3e8"; the same
		// string must appear in the header and in every delimiter.
		String boundary = "---------------" + Long.toHexString(System.currentTimeMillis());
		
		setContentType(isJson, connection, boundary);

		connection.setRequestProperty("charset", charset);
		connection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
		connection.setReadTimeout(HTTP_READ_TIMEOUT);
		// Output must be enabled before getOutputStream, or no body can be sent.
		connection.setDoOutput(true);
		
		OutputStream outputStream = connection.getOutputStream(); 
		// Auto-flush fires only on println, printf and format, not on append, so each helper
		// flushes explicitly.
		PrintWriter printWriter = new PrintWriter(
				new OutputStreamWriter(outputStream, StandardCharsets.UTF_8),
				true);
		printWriter.append(CRLF);
		Iterator<String> itr = params.keySet().iterator();
		
		while (itr.hasNext()) { 
			String paramName = itr.next(); 
			Object paramObject = params.get(paramName); 
			
			if (paramObject instanceof File) {
				addFileData(paramName, (File)paramObject, printWriter, outputStream, boundary);
			} else {
				addSimpleFormData(paramName, paramObject.toString(), printWriter, boundary);
			}
		} 

		addCloseDelimiter(printWriter, boundary);
		
		String urlString = connection.getURL().toString();
		logWebRequest(urlString);
	}
	
	/**
	 * Create the content type header
	 * 
	 * @param isJson - not used, the content type is always multipart/form-data
	 * @param connection - the connection to set the content type on
	 * @param boundary - the boundary to use.
	 */
	protected void setContentType(boolean isJson, HttpURLConnection connection, String boundary) {
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}




	private static void addSimpleFormData(String paramName, String paramValue, PrintWriter body, String boundary) {

		body.append("--").append(boundary) .append(CRLF);
		body.append("Content-Disposition: form-data; name=\"" + paramName + "\"").append(CRLF);
		body.append("Content-Type: text/plain; charset=" + StandardCharsets.UTF_8).append(CRLF);
		body.append(CRLF);
		body.append(paramValue).append(CRLF);
		body.flush();
	}

	private static void addFileData(String paramName, File file, PrintWriter body, OutputStream outputStream, String boundary) throws IOException {
		if(file == null) {
			return;
		}
		
		String fileName = file.getName();
		// Read before any header is written, so an unreadable file throws without leaving a
		// half-written part.
		byte[] fileBytes = getFileBytes(file);
		
		body.append("--").append(boundary).append(CRLF);
		body.append("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + fileName + "\"").append(CRLF);
		body.append("Content-Type: application/octet-stream").append(CRLF);
		body.append("Content-Transfer-Encoding: binary").append(CRLF);
		body.append(CRLF);
		body.flush();

		// Written to the raw stream so the bytes skip UTF-8 encoding; the flush above puts the
		// headers first.
		outputStream.write(fileBytes);
		outputStream.flush();
		body.append(CRLF);
		body.flush();
	}

	private static void addCloseDelimiter(PrintWriter body, String boundary) {
		// The trailing dashes mark the end of the whole body.
		body.append("--").append(boundary).append("--").append(CRLF);
		body.flush();
	}
	
	/**
	 * An unreadable file throws, so the request fails instead of sending an empty part.
	 */
	private static byte[] getFileBytes(File gridFile) throws IOException {
		if(gridFile == null) {
			return new byte[0];
		}
		
		return Files.readAllBytes(gridFile.toPath());
	}

}
