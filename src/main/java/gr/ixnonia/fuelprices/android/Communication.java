/*
 * Talks to the fuel price server over HTTP GET. sendPoi builds a query URL from a report's fields,
 * sends it through doGET and returns the reply decoded as UTF-8 text. doGET can make any request
 * and can make it conditional with If-Modified-Since. It returns the raw body, or an empty array
 * for an unchanged resource. sendPoi reports failures as a string beginning with '!' instead of
 * throwing them.
 */
package gr.ixnonia.fuelprices.android;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class Communication {

	final static String SERVER_PATH = "http://www.fuelprices.example/DataFuelPrices" ;
	final static String SERVER_PATH0 = "http://www.fuelprices.example/FuelPrices" ;

	static String sendPoi(Context context, ReportDB poi) {
		try {
			// try to find if Internet connection is present and works
			if (!Various.isOnline(context)) {
    			// Being offline is thrown so that it reaches the same catch as other errors and
    			// comes back as '!' plus the localized message.
    			throw new Exception(context.getResources().getString(R.string.not_online));
			}
			
			// The text fields are URL-encoded as UTF-8 so that spaces, ampersands or non-ASCII
			// letters cannot break the query string; lat and lng go in as they are.
			String brand=URLEncoder.encode(poi.brandName, "utf8");
	        String title=URLEncoder.encode(poi.companyTitle, "utf8");
	        String address=URLEncoder.encode(poi.companyAddress, "utf8");

			//build URL
	        String urlStr = SERVER_PATH0 + "/sendPoi";
	        urlStr += "?lat="+poi.lat+"&lng="+poi.lng+"&brandName="+brand+"&name="+title+"&address="+address;
	
	        // send request
	        byte[] body = doGET(urlStr, null);
	        
	        // build response
	        return new String(body, "utf8");
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// The '!' prefix lets callers tell an error message apart from a normal server reply.
			return "!"+ex.getMessage();
		}
	}
	
	
	static byte[] doGET(String url, Date ifModifiedSinceDate) throws Exception {
		Log.d(Various.APP_LOG_NAME, url);

		// Allows network calls on the calling thread; StrictMode exists only on API levels above
		// 8.
		if (Build.VERSION.SDK_INT > 8) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
 
		HttpParams httpParams = new BasicHttpParams();
		// Waits up to 30 seconds to connect and up to 45 seconds for data on the socket before
		// failing.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 45000);

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		
		// Add our user agent string
		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, MainActivity.userAgentString);
 
		HttpGet httpGet = new HttpGet(url);

		if (ifModifiedSinceDate!=null) {
			//add header
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
 			
			String dateStr=sdf.format(ifModifiedSinceDate);
			httpGet.setHeader("If-Modified-Since",dateStr);

			Log.d(Various.APP_LOG_NAME,
					String.format("%s.communication: Request 'If-Modified-Since'= '%s'", Various.APP_LOG_NAME, dateStr));
		}
		
		
		HttpResponse response = httpclient.execute(httpGet);
		
		// get response code
		Log.d(Various.APP_LOG_NAME,
				String.format("%s.communication: Response Code '%d'", Various.APP_LOG_NAME, response.getStatusLine().getStatusCode()));
		Header[] respHeaders=response.getAllHeaders();
		for (Header h : respHeaders) {
			Log.d(Various.APP_LOG_NAME,
					String.format("%s.communication: Headers '%s'= '%s'", Various.APP_LOG_NAME, h.getName(), h.getValue()));
			
		}
		
 
		byte[] body = null;
		int status=response.getStatusLine().getStatusCode();
		// A 304 reply gives an empty array, which DataLoader takes as a signal to reuse its cached
		// response. Only a 200 reply returns the body; every other status throws.
		if (status==HttpStatus.SC_NOT_MODIFIED) {
			body=new byte[0];
		} else if (status==HttpStatus.SC_OK) {
			body=EntityUtils.toByteArray(response.getEntity());
		} else {
			throw new Exception("Invalid response from server");
		}
		return body;
	}
	
}
