/*
 * Fetches the arrival estimates and wheelchair flags of the next and the following bus for one
 * service at one stop, off the UI thread, and hands them back to the screen that asked.
 * doInBackground chooses a path by operator name. For "sbs" it sends a GET query and reads
 * integers out of the XML reply with XPath. For "smrt" it builds a SOAP envelope with DOM, POSTs
 * it, and turns the returned text fields into integers with the two SMRT converters. The results
 * sit in fields written in the background, which onPostExecute copies into the shared status entry
 * before asking the parent screen to redraw.
 */
package com.fenlemex.sgbusmaster.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.fenlemex.sgbusmaster.R;
import com.fenlemex.sgbusmaster.datascheme.Keys;
import com.fenlemex.sgbusmaster.ui.FavActiNextBusFrag;
import com.fenlemex.sgbusmaster.ui.NextBusActi;
import com.fenlemex.sgbusmaster.ui.NextBusListAdapter;
import com.fenlemex.sgbusmaster.util.NotiUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Each instance serves one query, since an AsyncTask can be executed only once; the Integer result
 * is 0 on success and -1 on any failure.
 */
public class GetNextBusArrivalTimeAsyncTask extends AsyncTask<Void, Void, Integer>{
	String busNo, stopId, op;
	Object parentUI;
	Context context;
	/**
	 * ETA fields hold arrival estimates and WAB fields hold 0 or 1 flags, with -1 meaning unknown;
	 * they stay -1 after a failed request and are still copied out in onPostExecute.
	 */
	int nextBusETA = -1, subBusETA = -1, nextBusWAB = -1, subBusWAB = -1;
	/**
	 * Holds the reason for a -1 result, written only on the failure paths of doInBackground.
	 */
	String errMsg = "-1";
	String key;
	/**
	 * Entries are keyed by stopId + "_" + busNo and are only written in onPostExecute, which
	 * AsyncTask runs on the main thread.
	 */
	HashMap<String, NextBusListAdapter.QueryStatus> status;
	
	public GetNextBusArrivalTimeAsyncTask(String busNo, String stopId, String op, String key, HashMap<String, NextBusListAdapter.QueryStatus> status, Object parentUI, Context context) {
		super();
		this.busNo = busNo;
		this.stopId = stopId;
		this.op = op;
		this.key = key;
		this.status = status;
		this.parentUI = parentUI;
		this.context = context;
	}
	
	/**
	 * Returns the text of the first node matched by exp as an int, or -1 when nothing matches, the
	 * text is not an integer, or it is negative: "<t>7</t>" gives 7 and "-3" gives -1. Evaluation
	 * consumes the stream, so each call needs a fresh one.
	 */
	protected int getFirstNodeIntValueInXPath(InputStream input, String exp){
		int result = -1;
		
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList nodes = (NodeList) xpath.evaluate(exp, new InputSource(input), XPathConstants.NODESET);
			
			if (nodes.getLength() > 0 && Integer.parseInt(nodes.item(0).getTextContent()) >= 0){
				result = Integer.parseInt(nodes.item(0).getTextContent());
			}
		} catch (Exception e) {
			Log.e("ETA Task - GetFirstXPathIntValue", e.toString());
		}
		
		return result;
	}
	/**
	 * Returns the first matched node's text unchanged, or null when nothing matches or evaluation
	 * throws; an empty element gives "".
	 */
	protected String getFirstNodeRawValueInXPath(InputStream input, String exp){
		String result = null;
		
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList nodes = (NodeList) xpath.evaluate(exp, new InputSource(input), XPathConstants.NODESET);
			
			if (nodes.getLength() > 0){
				result = nodes.item(0).getTextContent();
			}
		} catch (Exception e) {
			Log.e("ETA Task - GetFirstXPathRawValue", e.toString());
		}
		
		return result;
	}
	
	
	/**
	 * Null or empty text gives -1, and any text containing "arr" in any case gives 0. Text that is
	 * at least two characters long and starts with a digit is parsed up to its first space, so "5
	 * min" gives 5 and "12" gives 12. A lone "5" fails the pattern and gives -1, and "5min" passes
	 * it but fails parsing, also giving -1.
	 */
	protected int getETAFromRawSMRT(String raw) {
		int result = 0;
		
		try {
			if (raw == null || raw.length() == 0){
				result = -1;
			} else{
				if (raw.toLowerCase().contains("arr")){
					result = 0;
				} else if ( raw.matches("[0-9]+.+")) {
					result = Integer.parseInt(raw.split(" ")[0]);
				} else{
					result = -1;
				}
			}
		} catch (Exception e) {
			result = -1;
			Log.e("ETA Task - Covn SMRT ETA", e.toString());
		}
		
		return result;
	}
	
	/**
	 * "true" and "false", in any case, give 1 and 0; any other text, null or empty gives -1.
	 */
	protected int getWABFromRawSMRT(String raw) {
		int result = -1;
		
		try {
			if (raw == null || raw.length() == 0){
				result = -1;
			} else{
				if( raw.toLowerCase().equals("true")){
					result = 1;
				} else if (raw.toLowerCase().equals("false")){
					result = 0;
				}
			}
		} catch (Exception e) {
			result = -1;
			Log.e("ETA Task - Covn SMRT WAB", e.toString());
		}
		
		return result;
	}
	
	@Override
	protected Integer doInBackground(Void... arg) {
		// When set (scheme, host and port, e.g. http://127.0.0.1:8642), this server answers for
		// both operators; unset, as on a phone, the operators' own servers are asked.
		String server = System.getProperty("sgbusmaster.arrival.server");
		try {
			// The operator is lower-cased before comparing, so "SBS" and "sbs" both take this
			// path.
			if (op.toLowerCase().equals("sbs") ){
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet((server == null ? "http://www.sbstransit.com.sg" : server) + "/open_api/nextbus.aspx?svc=" + busNo + "&busstop=" + stopId + "&iriskey=" + key + "&IP=203.0.113.4&UDID=000000000000000");
				// The Host header keeps the operator's host name even when the request goes to the
				// override server.
				httpget.addHeader("Host", "www.sbstransit.com.sg");
				
				HttpResponse httpResponse = httpClient.execute(httpget);
				
				// A non-200 reply returns before parsing, leaving all four values at -1.
				if (httpResponse.getStatusLine().getStatusCode() != 200){
					errMsg = "HTTP request returns " + httpResponse.getStatusLine().getStatusCode();
					return -1;
				}
				
				// The service number is upper-cased to match the reply, so busNo "10e" selects the
				// result for "10E".
				String expNextBusETA = "/iris/result[service_no='" + busNo.toUpperCase() + "']/nextbus/t";
				String expSubBusETA = "/iris/result[service_no='" + busNo.toUpperCase() + "']/subsequentbus/t";
				String expNextBusWAB = "/iris/result[service_no='" + busNo.toUpperCase() + "']/nextbus/wab";
				String expSubBusWAB = "/iris/result[service_no='" + busNo.toUpperCase() + "']/subsequentbus/wab";
				
				// The body is read into a string once, because the entity can be read only once
				// and each XPath evaluation needs its own stream.
				String respStr = EntityUtils.toString(httpResponse.getEntity());
				
				InputStream stream1 = new ByteArrayInputStream(respStr.getBytes("UTF-8"));
				InputStream stream2 = new ByteArrayInputStream(respStr.getBytes("UTF-8"));
				InputStream stream3 = new ByteArrayInputStream(respStr.getBytes("UTF-8"));
				InputStream stream4 = new ByteArrayInputStream(respStr.getBytes("UTF-8"));
				nextBusETA = getFirstNodeIntValueInXPath(stream1, expNextBusETA);
				subBusETA = getFirstNodeIntValueInXPath(stream2, expSubBusETA);
				nextBusWAB = getFirstNodeIntValueInXPath(stream3, expNextBusWAB);
				subBusWAB = getFirstNodeIntValueInXPath(stream4, expSubBusWAB);
				
				// Negative ETAs already come back as -1; these checks mainly collapse WAB values
				// other than 0 or 1, such as 2, to -1.
				if (nextBusETA < 0){
					nextBusETA = -1;
				}
				if (subBusETA < 0){
					subBusETA = -1;
				}
				if (nextBusWAB != 0 && nextBusWAB != 1){
					nextBusWAB = -1;
				}
				if (subBusWAB != 0 && subBusWAB != 1){
					subBusWAB = -1;
				}
			} else if (op.toLowerCase().equals("smrt")){
				// create request
				Document mainDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	 
				Element rootElement = mainDoc.createElement("soap:Envelope");
				Attr usedNS = mainDoc.createAttribute("xmlns:xsi");
				usedNS.setValue("http://www.w3.org/2001/XMLSchema-instance");
				rootElement.setAttributeNode(usedNS);
				usedNS = mainDoc.createAttribute("xmlns:xsd");
				usedNS.setValue("http://www.w3.org/2001/XMLSchema");
				rootElement.setAttributeNode(usedNS);
				usedNS = mainDoc.createAttribute("xmlns:soap");
				usedNS.setValue("http://schemas.xmlsoap.org/soap/envelope/");
				rootElement.setAttributeNode(usedNS);
				mainDoc.appendChild(rootElement);
	 
				Element reqBody = mainDoc.createElement("soap:Body");
				rootElement.appendChild(reqBody);
	 
				Element reqElement = mainDoc.createElement("getBusTimeNewSecured");
				usedNS = mainDoc.createAttribute("xmlns");
				usedNS.setValue("http://userProfile/");
				reqElement.setAttributeNode(usedNS);
				reqBody.appendChild(reqElement);
	 
				Element reqchildElement = mainDoc.createElement("busstopno");
				reqchildElement.appendChild(mainDoc.createTextNode(stopId));
				reqElement.appendChild(reqchildElement);
	 
				reqchildElement = mainDoc.createElement("appId");
				reqchildElement.appendChild(mainDoc.createTextNode("YOUR_SMRT_APP_ID"));
				reqElement.appendChild(reqchildElement);
	 
				reqchildElement = mainDoc.createElement("hashKey");
				reqchildElement.appendChild(mainDoc.createTextNode(Keys.createSMRTKey()));
				reqElement.appendChild(reqchildElement);
	 
				// Serializes the DOM tree to text with the default identity transformer.
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				StringWriter writer = new StringWriter();
				transformer.transform(new DOMSource(mainDoc), new StreamResult(writer));
				// Line breaks are stripped from the serialized XML so the payload is sent as a
				// single line.
				String requestPayload = writer.getBuffer().toString().replaceAll("\n|\r", "");
						
				// send request
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost((server == null ? "http://203.0.113.10" : server) + "/SMRTWebServices/UserWebService.asmx");
				httppost.addHeader("Host", "203.0.113.10");
				httppost.addHeader("SOAPAction", "http://userProfile/getBusTimeNewSecured");
				// The SOAPAction and text/xml content type are set as headers for the SOAP 1.1
				// call named in the body element.
				httppost.addHeader("Content-Type", "text/xml; charset=utf-8");
				httppost.addHeader("User-Agent", "android-async-http/1.4.1 (http://loopj.com/android-async-http)");
				httppost.setEntity( new StringEntity(requestPayload) );
				
				HttpResponse httpResponse = httpClient.execute(httppost);
				
				if (httpResponse.getStatusLine().getStatusCode() != 200){
					errMsg = "HTTP request returns " + httpResponse.getStatusLine().getStatusCode();
					return -1;
				}
				
				// local-name() makes the path ignore namespace prefixes on the envelope and
				// diffgram levels, while Table1 and Bus_Service_Number must appear without a
				// namespace. A1 and A2 select the arrival texts, and WheelChairIco1 and
				// WheelChairIco2 select the flags.
				String expNextBusETA = "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='getBusTimeNewSecuredResponse']/*[local-name()='getBusTimeNewSecuredResult']/*[local-name()='diffgram']/*[local-name()='NewDataSet']/Table1[Bus_Service_Number='" + busNo.toUpperCase() + "']/*[local-name()='A1']";
				String expSubBusETA = "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='getBusTimeNewSecuredResponse']/*[local-name()='getBusTimeNewSecuredResult']/*[local-name()='diffgram']/*[local-name()='NewDataSet']/Table1[Bus_Service_Number='" + busNo.toUpperCase() + "']/*[local-name()='A2']";
				String expNextBusWAB = "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='getBusTimeNewSecuredResponse']/*[local-name()='getBusTimeNewSecuredResult']/*[local-name()='diffgram']/*[local-name()='NewDataSet']/Table1[Bus_Service_Number='" + busNo.toUpperCase() + "']/*[local-name()='WheelChairIco1']";
				String expSubBusWAB = "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='getBusTimeNewSecuredResponse']/*[local-name()='getBusTimeNewSecuredResult']/*[local-name()='diffgram']/*[local-name()='NewDataSet']/Table1[Bus_Service_Number='" + busNo.toUpperCase() + "']/*[local-name()='WheelChairIco2']";
				
				String respStr = EntityUtils.toString(httpResponse.getEntity());
				
				InputStream stream1 = new ByteArrayInputStream(respStr.getBytes("UTF-8"));
				InputStream stream2 = new ByteArrayInputStream(respStr.getBytes("UTF-8"));
				InputStream stream3 = new ByteArrayInputStream(respStr.getBytes("UTF-8"));
				InputStream stream4 = new ByteArrayInputStream(respStr.getBytes("UTF-8"));
				String rawNextBusETA = getFirstNodeRawValueInXPath(stream1, expNextBusETA);
				String rawSubBusETA = getFirstNodeRawValueInXPath(stream2, expSubBusETA);
				String rawNextBusWAB = getFirstNodeRawValueInXPath(stream3, expNextBusWAB);
				String rawSubBusWAB = getFirstNodeRawValueInXPath(stream4, expSubBusWAB);

				// SMRT returns text rather than numbers, so the converters map it onto the same
				// -1, 0 and positive scheme used on the SBS path.
				nextBusETA = getETAFromRawSMRT(rawNextBusETA);
				subBusETA = getETAFromRawSMRT(rawSubBusETA);
				nextBusWAB = getWABFromRawSMRT(rawNextBusWAB);
				subBusWAB = getWABFromRawSMRT(rawSubBusWAB);
				
			} else {
				// Any operator other than sbs or smrt fails at once, without a network call.
				errMsg = "Unknown operatior.";
				return -1;
			}
		} catch (Exception e) {
			errMsg = e.toString();
			return -1;
		}

		
		return 0;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// A failure toast is shown only when there is a context to show it in.
		if (result != 0 && context != null){
			NotiUtil.makeToast(context, context.getString(R.string.str_cannot_obtain_arrival_time), Toast.LENGTH_SHORT);
		}
		
		// The status entry is updated even after a failure, storing -1 values and clearing
		// querying; when the map lacks the key, nothing is stored.
		if (status != null && status.containsKey(stopId  + "_" + busNo)){
			status.get(stopId  + "_" + busNo).querying = false;
			status.get(stopId  + "_" + busNo).lastQueryedNextBusETA = nextBusETA;
			status.get(stopId  + "_" + busNo).lastQueryedSubBusETA = subBusETA;
			status.get(stopId  + "_" + busNo).lastQueryedNextBusWAB = nextBusWAB;
			status.get(stopId  + "_" + busNo).lastQueryedSubBusWAB = subBusWAB;
		}
		
		// Only the two known screen types are refreshed; any other parent object is ignored.
		if (parentUI != null){
			if (parentUI instanceof NextBusActi){
				((NextBusActi)parentUI).updateUI();
			}else if (parentUI instanceof FavActiNextBusFrag){
				((FavActiNextBusFrag)parentUI).updateUI();
			}
		}
    }
}
