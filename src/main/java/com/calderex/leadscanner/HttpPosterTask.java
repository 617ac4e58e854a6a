/*
 * Sends one form-encoded POST to the registration server on a background thread and applies the
 * server's reply to the app. doInBackground passes its first argument to sendRequest, which copies
 * the payload, posts its fields, stores the reply in the copy according to its content type, and
 * then runs processResponse on the same thread. That parser updates the scan store, settings,
 * transaction queue and HttpPoster's static batch sizes. onPostExecute then gives the copy to
 * handleResult on the main thread, which reports success or failure to the queue and messages the
 * poster's handler.
 */
package com.calderex.leadscanner;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class HttpPosterTask extends AsyncTask {
	// The system property leadscanner.server (e.g. http://127.0.0.1:8765) points it at another server.
	private String url = System.getProperty("leadscanner.server", "https://www.registration.example") + "/mbr3/mbr3reg1.php";

	/**
	 * The poster supplies the store, settings, application, transaction queue, lock and handler
	 * used while parsing and reporting.
	 */
	HttpPosterTask(HttpPoster hp) {
		poster = hp;
	}
	private final HttpPoster poster;

	// returns the text of the first child node, or "?" if it is not character data
	private String getElementText(Element e) {
		// An empty element has no first child, and a leading child element is not character data,
		// so both give "?"; text after the first child node is never read.
		String result = "?";
		Node nd = e.getFirstChild();
		if (nd instanceof CharacterData) {
			CharacterData cd = (CharacterData)nd;
			result = cd.getData();
		}
		return result;
	}

    /**
     * Marks the payload failed first, so every early exit leaves PARSE_FAILED: no XML text, a
     * parser setup failure, malformed XML, or no mbr3s element. Only a document with at least one
     * mbr3s element reaches PARSE_SUCCESFUL. sendRequest ignores the returned boolean and relies
     * on the stored status.
     */
    private boolean processResponse(PostPayload result) {
		
		String xml_text = result.getXmlText();
		result.setParseStatus(ParseStatus.PARSE_FAILED);
		if (null==xml_text || xml_text.isEmpty()) return false;

		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		Document doc;

        factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by the platform parser
		}
        try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Log.e( "HttpPoster", "processXmlResponse(): ParserConfigurationException: " + e.getMessage() );
			e.printStackTrace();
			return false;
		}
		InputSource is = new InputSource();
		// Parsing from a character stream uses the already-decoded string, so an encoding named in
		// the XML declaration is not applied again.
		is.setCharacterStream(new StringReader(xml_text));     
		try {
			doc= builder.parse(is);
		} catch (Exception e) {
			String line;
			Log.e( "HttpPoster", "Exception: " + e.getClass() + ": " + e.getMessage() );
			line = "Poster data: " + result.getLines();
			Log.e( "HttpPoster", line);
			e.printStackTrace();
			return false;
		}
		// az eredmenydok. csomopontjainak osszeszedese
		NodeList nl = doc.getElementsByTagName("mbr3s");
		Utils.logInfo("HttpPoster", "Num nodes " + nl.getLength() );
		if (nl.getLength() > 0) {
			boolean has_error = false;
			for (int i = 0; i < nl.getLength(); i++) {
				Element node = (Element) nl.item(i);
				Utils.logInfo("HttpPoster", "Node " + i + ", " + node.getTagName() );
				// a visitor nevu csomopontok feldolgozasa
				NodeList nv = node.getElementsByTagName("visitor");
				if (nv.getLength() > 0) {
					for (int j = 0; j < nv.getLength(); j++) {
						String line;
						String visitor_id;
						String n_attr;
						Utils.logInfo("HttpPoster", "Node " + j);
						Element e = (Element) nv.item(j);
						line = getElementText(e);
						n_attr = e.getAttribute("n");
						// The n attribute must be 10 to 12 digits, so "12345" or "12a4567890" is
						// logged and that visitor skipped.
						if (!n_attr.matches("[0-9]{10,12}")) {
							Log.e("HttpPoster", "onPostExecute((): could not decode visitor_id from '" + n_attr + "'");
						} else {
							// a visitor ID
							visitor_id = n_attr;
							// Each valid visitor line becomes a record built with the app config,
							// marked as a QR update and stored, and then the badge for that
							// visitor ID is announced.
							VisitorRecord visitor_record = new VisitorRecord(poster.application.getConfig() );
							visitor_record.setFieldsFromLine(line);
							if (null != visitor_record) {
									ScanResult ss;
									visitor_record.markQrUpdate();
									ss = poster.store.storeScan(visitor_record);
									Utils.logInfo("HttpPoster", "*** storeScanRecord(): scan_status = " + ss + ", scan_id = " + visitor_record.getScanId());
									poster.application.postVisitorBadgeUpdated(visitor_id);
							} // if visitor_record
						}
					}
				}
				   //config csomopontok feldolg.
				NodeList nc = node.getElementsByTagName("config");
				if (nc.getLength()>0) {
					for (int j = 0; j < nc.getLength(); j++) {
						Element e = (Element) nc.item(j);
						String line;
						String group;
						String serial;
						serial = e.getAttribute("serial");
						group = e.getAttribute("group");
						// Only all-digit groups are accepted, so an empty attribute is logged as
						// invalid. Most groups are stored under their own number, with remaps
						// below: for example, group "789" with text T calls
						// readConfigGroupFromString(7, T, serial, true).
						if (group.matches("[0-9]+") ) {
							int id = Integer.valueOf(group);
							if (id == 789) {
								id = 7;
							} else if (group.equals("0123456")) {
								poster.settings.setConfigChecksum(serial);
								continue;
							} else if (id == 10) {
								// group 9 is only filled if it is still empty
								if (null==poster.settings.getGroupContent(9)) {
									poster.settings.readConfigGroupFromString(9, getElementText(e), serial, true);
								}
								continue;
							}
							else if (id == 30) {
								// Group 30 wipes the configuration first, then is stored as group
								// 8 by the shared call below.
								id = 8;
								poster.application.nukeConfiguration(false);
							}
							line = getElementText(e);
							poster.settings.readConfigGroupFromString(id, line, serial, true);
						} else {
							Log.e("HttpPoster", "Invalid group '" + group + "'");
						}
					}
					// Runs once for each mbr3s element that has any config child, even if each
					// child was skipped or invalid.
					poster.application.setSlot(BaseNotification.BASE_NOTIFICATION_DEBUG_MESSAGE_4,
							NotificationPriority.BASE_NOTIFICATION_PRIORITY_EXTREME,
							false,
							"Configuration updated!",
							1
					);
					poster.application.scheduleConfigUpdated();
				}
				// The mere presence of a reconfigure element anywhere in the document requests a
				// config update.
				if ((doc.getElementsByTagName("reconfigure").getLength() > 0)) {
					poster.requestConfigUpdate();
				}
				NodeList nt = doc.getElementsByTagName("tok");
				if (nt.getLength() > 0) {
					// Each tok marks the transaction named by n as communicated with its text; the
					// communicated count is refreshed once after the loop.
					for (int j = 0; j < nt.getLength(); j++) {
						Element e = (Element) nt.item(j);
						String n_attr = e.getAttribute("n");
						String line = getElementText(e);
						Utils.logInfo("HttpPoster", "Tok " + n_attr + ": " + line);
						poster.store.markTransactionCommunicated(n_attr, line);
					}
					poster.transactionQueue.setCommunicatedRecords(poster.store.countCommunicatedLogs());
				}
				nt = doc.getElementsByTagName("terr");
				if (nt.getLength() > 0) {
					for (int j = 0; j < nt.getLength(); j++) {
						Element e = (Element) nt.item(j);
						String n_attr = e.getAttribute("n");
						String line = getElementText(e);
						Utils.logInfo("HttpPoster", "Terr " + n_attr + " retry count: " + line);
						// The text is read as a retry count. Unparseable text leaves rc at 0,
						// which still sets has_error, so only a negative count such as "-1" avoids
						// the error batch size. The transaction is marked communicated either way.
						int rc = 0;
						try {
							rc = Integer.parseInt(line);
						}
						catch (NumberFormatException ign) {
							; // ignore
						}
						if (rc>=0) has_error = true;
						poster.store.markTransactionCommunicated(n_attr, line);
					}
					poster.transactionQueue.setCommunicatedRecords(poster.store.countCommunicatedLogs());
				}
				// resend all transactions
				if ( doc.getElementsByTagName("resend_all_transactions").getLength() > 0 ) {
					// Clearing the communicated timestamps makes every stored transaction pending
					// again before the queued flag is raised.
					poster.store.resetCommunicatedTimestampForAllTransactions();
					// Set under poster.lock so threads reading transactionsQueued under the same
					// lock see the change.
					synchronized (poster.lock) {
						poster.transactionsQueued = true;
					}
				}
				NodeList ne = doc.getElementsByTagName("error");
				if (ne.getLength() > 0) {
					String errTitle, errId, errDefault;
					int countParams = 0;
					// Any error element sets has_error, but only the first one is shown to the
					// user.
					has_error = true;

					Element e = (Element) ne.item(0);
					String n_attr = e.getAttribute("n");
					NodeList nee = e.getElementsByTagName("e");
					countParams = nee.getLength();
					if (countParams > 0) {
						String paramVector[] = new String[countParams];
						// placeholders for parameters without text
						for (int k = 0; k < countParams; ++k)
							paramVector[k] = "$" + k + "$";
						// The n attribute only gates an entry: a non-number, or a value below 0 or
						// above countParams, skips it and keeps the "$k$" placeholder. Accepted
						// text goes into slot k by position, not slot n. For example, two e
						// children, the first empty and the second "Gate B", give ["$0$", "Gate
						// B"].
						for (int k = 0; k < countParams; ++k) {
							Element paramElement = (Element) nee.item(k);
							try {
								int n_index = Integer.parseInt(paramElement.getAttribute("n"));
								if (n_index<0 || n_index>countParams)
									continue;
							} catch (Exception exc) {
								Log.e("TAG", "Exception in parsing error index: " + exc.getMessage());
								continue;
							}
							String line = getElementText(paramElement);
							if (null != line && !line.isEmpty()) {
								paramVector[k] = line;
							}
						} // for k
						Log.e("HttpPoster", "XML error: '" + n_attr + "', " + Utils.toJsonArray(paramVector));
						errTitle = poster.settings.getLocalized("UI_error_dialog_title");
						errId = n_attr;

						// The error id selects the translation, and formatTranslation receives the
						// collected parameters to fill into it.
						poster.application.postErrorDialog( errId, errTitle, poster.settings.formatTranslation(errId, paramVector));
					} else {
						errTitle = poster.settings.getLocalized("UI_error_dialog_title");
						errId = n_attr;
						// Without parameters, the dialog text is the localized string looked up by
						// the error id itself.
						errDefault = poster.settings.getLocalized(errId);

						poster.application.postErrorDialog( errId, errTitle, errDefault);
					}
				}
				// debug
				ne = doc.getElementsByTagName("debug");
				if (ne.getLength() > 0) {
					// Only logs: each e child of each debug element is written with its n
					// attribute as a prefix.
					for (int j_e = 0; j_e < ne.getLength(); ++j_e) {
						Element e = (Element) ne.item(j_e);
						String data_line = null;
						NodeList nd_e = e.getElementsByTagName("e");
						for (int k_e = 0; k_e < nd_e.getLength(); ++k_e) {
							Element nde = (Element) nd_e.item(k_e);
							data_line = getElementText(nde);
							String prefix_line = "Debug " + nde.getAttribute("n") + ": ";
							Utils.logInfo("XML debugging", prefix_line + data_line);
						}
					}
				}
				// <comspec>
				ne = doc.getElementsByTagName("comspec");
				if (ne.getLength()>0) {
					int cmin, cmax, error_batch_size, normal_batch_size;
					// Only the first comspec element is read.
					Element e = (Element) ne.item(0);
					String s = getElementText(e);
					// Expects exactly four pipe-separated unsigned numbers. E.g. "5|60|3|10" gives
					// cmin 5, cmax 60, errorBatchSize 3 and normalBatchSize 10.
					Matcher m = Pattern.compile("^(\\d+)\\|(\\d+)\\|(\\d+)\\|(\\d+)$").matcher(s);
					if (m.find()) {
						try {
							// All four values are parsed before anything is assigned, so one
							// number too large for an int, such as "9999999999", throws before any
							// field changes, and the whole comspec is dropped. The batch sizes are
							// static on HttpPoster, so they apply to later requests and to the
							// batch-size choice after this loop.
							cmin = Integer.parseInt(m.group(1));
							cmax = Integer.parseInt(m.group(2));
							error_batch_size = Integer.parseInt(m.group(3));
							normal_batch_size = Integer.parseInt(m.group(4));
							HttpPoster.errorBatchSize = error_batch_size;
							HttpPoster.normalBatchSize = normal_batch_size;
							poster.application.setComspec( cmin, cmax );
						} catch (NumberFormatException nfe) {
							;
						}
					}
				}
				ne = doc.getElementsByTagName("nop");
				if (ne.getLength() > 0) {
					Utils.logInfo("HttpPoster","Ignoring NOP element");
				}
			}
			// The batch size for the next request depends on has_error: the normal size after a
			// clean reply, the error size if any error element or non-negative terr count was
			// seen. The comm timer restarts only when the queue reports everything communicated.
			if (!has_error) {
				HttpPoster.batchSize = HttpPoster.normalBatchSize;
				if ( poster.transactionQueue.isFullyCommunicated() ) {
					poster.application.restartCommTimer();
				}
			} else {
				HttpPoster.batchSize = HttpPoster.errorBatchSize;
			}
			result.setParseStatus(ParseStatus.PARSE_SUCCESFUL);
			return true;
		}

		// Reached when the document has no mbr3s element; the status stays PARSE_FAILED.
		return false;
	}

	/**
	 * Works on a copy of params[0], so the caller's payload is left untouched; any further
	 * payloads are ignored. A source without params is sent as an empty form.
	 */
	protected PostPayload sendRequest(PostPayload... params) {
		Utils.logInfo("HttpPoster", "PrivateHttpPoster working...");
		PostPayload pp = new PostPayload(params[0]);
		// Fields are joined as name=value pairs with "&". For example, fields (a, "x y") and (b,
		// "1&2") give "a=x+y&b=1%262".
		StringBuilder postData = new StringBuilder();
		boolean firstTime = true;
		for (FormField fe: (List<FormField>) pp.getParams()) {
			try { if (!firstTime) postData.append("&");
				postData.append(URLEncoder.encode(fe.getName(), "UTF-8"));
				postData.append("=");
				postData.append(URLEncoder.encode(fe.getValue(), "UTF-8"));
				firstTime = false;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		String line;
		long startTimestamp;
		boolean got_result_text = false;

		String postData_str = postData.toString();
		try {
			URL server_url = new URL(url);
			// The elapsed time covers connecting, writing the body and waiting for the response
			// code.
			startTimestamp = SystemClock.uptimeMillis();
			HttpURLConnection conn = (HttpURLConnection) server_url.openConnection();
			// Exceeding the 5 s connect or 20 s read timeout throws, which lands in the catch
			// block below.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(20000);
			int shn = poster.settings.getShowNumber();
			int a_mbr3s_session = poster.settings.getSessionSetting();
			// The session is cut to its last six digits, and %05d sets only a minimum width. For
			// example, show 12 with session 1234567 gives "012234567", and session 42 gives
			// "01200042".
			a_mbr3s_session = a_mbr3s_session % 1000000; // 6 jegy marad
			conn.setRequestProperty(
				"User-Agent", "Leadscanner_2.0.3@116_" + String.format("%03d%05d", shn,a_mbr3s_session) );

			conn.setDoOutput(true);
			try {
				conn.setRequestMethod("POST");
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
			// The URL-encoded body is pure ASCII, so its byte length equals its character count,
			// and the declared length matches what the PrintWriter writes.
			conn.setFixedLengthStreamingMode(postData_str.getBytes().length);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(postData_str);
			out.close();
			// Reading the response code completes the request; the status line is stored as, for
			// example, "200, OK".
			int rc = conn.getResponseCode();
			pp.setElapsedMillis(SystemClock.uptimeMillis() - startTimestamp);
			pp.setStatusLine(rc + ", " + conn.getResponseMessage());
			// Other response codes keep only the status line and timing; no body is read.
			if (rc == HttpURLConnection.HTTP_OK) {
				String ct = conn.getContentType();
				// A reply without a Content-Type makes contains throw, which is handled by the
				// catch block like any network failure.
				if (ct.contains("text/plain") ) {
					final String requested_charset =  "iso-8859-1";
					// Plain-text replies are read as ISO-8859-1, and every line is kept. The last
					// line starting with "!." sets the result text, so "!.DONE" gives "DONE"; with
					// no such line, the result text is "OK".
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), requested_charset ) );
					while ((line = in.readLine()) != null) {
						// lines starting with "!." carry the result text
						if (line.startsWith("!.")) {
							pp.setResultText( line.substring(2) );
							got_result_text = true;
						}
						pp.addLine(line);
					}
					in.close();
					if (!got_result_text) {
						pp.setResultText("OK");
					}
				} else {
					InputStream inputStream = conn.getInputStream();
					ByteArrayOutputStream byteArrayOutputStream =
							new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int length;
					while ((length = inputStream.read(buffer)) != -1) {
						byteArrayOutputStream.write(buffer, 0, length);
					}
					// XML bodies are decoded as UTF-8 whatever charset the header names; any other
					// content type is kept as raw bytes.
					if (ct.contains("text/xml") ) {
						String payload = byteArrayOutputStream.toString("UTF-8");
						pp.setXmlText( payload );
					} else {
						pp.setRawBytes( byteArrayOutputStream.toByteArray() );
					}
					byteArrayOutputStream.close();
					inputStream.close();
				}
			}
		} catch (Exception e) {
			String message;
			String hdr;
			
			// The exception message, which may be null, becomes the result text, and the XML, raw
			// bytes and lines are cleared, so processResponse marks the payload failed.
			message = e.getMessage();
			pp.setResultText(message);
			hdr = 	"Exception: " + e.getClass() + ": ";
			message = hdr + message;
			android.util.Log.e("HttpPoster", message);
			e.printStackTrace();
			pp.setXmlText(null);
			pp.setRawBytes(null);
			pp.addLines(null);
		}
		// Runs on the background thread, so the store and settings updates in processResponse also
		// happen off the main thread; the outcome travels in the payload's parse status.
		processResponse(pp);
		return pp;
     }

	/**
	 * Called on the main thread through onPostExecute; the queue is told success only if
	 * processResponse reached PARSE_SUCCESFUL.
	 */
	protected void handleResult( PostPayload pp) {
		if (pp.getParseStatus()==ParseStatus.PARSE_SUCCESFUL) {
			poster.transactionQueue.setStatusSuccessful();
		} else {
			poster.transactionQueue.setStatusFailed();
		}
	 	// Message 2 is sent to the poster's handler on both success and failure.
	 	poster.handler.sendEmptyMessage( 2 );
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Only params[0] is passed on, cast to PostPayload.
		return sendRequest((PostPayload) params[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		// Receives the copy that sendRequest returned, not the payload the caller passed in.
		handleResult((PostPayload)result);
	}

}
