/*
 * Sends the warranty HTTP request and returns the reply body as text. execute first installs a TLS
 * socket factory as the process-wide default for HttpsURLConnection. It then connects to the URI
 * with the api key header and reads the body line by line when the status is 200. Any other status
 * yields an error string that DellWarrantyConsoleClient.main recognizes by its prefix, while
 * timeouts and other failures print an exit 3 line and stop the process.
 */
package com.selnenia.openmanage.connections.warranty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

public class DellWarrantyConsoleCore
{
    /**
     * Used only as the connect timeout; no read timeout is set from it.
     */
    private static int timeoutMillis = 60000;
    public String execute(DellWarrantyConsoleClient.HttpMethod httpMethod, String uri, String serviceTag, String apiKey) throws ParserConfigurationException, XPathExpressionException
    {
        HttpURLConnection urlConn = null;
        BufferedReader in = null;
        OutputStreamWriter wr = null;
        StringBuilder sb = null;
        InputStream inStr = null;

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate
            sslContext.init(null, null, new SecureRandom());
            // This replaces the default for every later HttpsURLConnection in the process, not
            // just this call.
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory( sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            System.out.println("ExitCode=3~~~Error occurred while fetching Warranty detail for ServiceTag: "+serviceTag);
        }
        try
        {
            URL url = new URL(uri);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod(httpMethod.toString());
            urlConn.addRequestProperty("Accept", "application/xml");
            urlConn.addRequestProperty("Content-Type", "application/xml");
            urlConn.addRequestProperty("apikey", apiKey);
            urlConn.setConnectTimeout(timeoutMillis);
            urlConn.usingProxy();
            urlConn.connect();
            if(urlConn.getResponseCode()==HttpURLConnection.HTTP_OK){
                inStr = urlConn.getInputStream();// lets read the response
                in = new BufferedReader(new InputStreamReader(inStr));
                String line = null;
                sb = new StringBuilder();
                while ((line = in.readLine()) != null)
                {
                    // readLine strips line terminators, so '\n' is added back and the result ends
                    // with a newline.
                    sb.append(line + '\n');
                }
            }
            else{
                // Starts with "Error occurred during", the prefix main checks for.
                sb = new StringBuilder("Error occurred during Dell Warranty Service reponse for ServiceTag");
            }
        }
        catch(SocketTimeoutException e){
            System.out.println("ExitCode=3~~~Connection Timeout");
            System.exit(3);
        }
        catch(Exception e)
        {
            if(inStr!=null){
                try {
                    inStr.close();
                } catch (IOException e1) {}
            }
            System.out.println("ExitCode=3~~~Error occurred while connecting Dell Warranty Service for ServiceTag: "+serviceTag);
            System.exit(3);
        }
        finally
        {
            // Only reached on paths that did not exit, since System.exit in the catch blocks does
            // not return; closing a stream a second time has no effect.
            try
            {
                if(in != null)
                    in.close();
                urlConn.disconnect();
            }
            catch(Exception e) { }
            if(inStr != null){
                try {
                    inStr.close();
                } catch (IOException e) {}
            }
            if(wr != null){
                try {
                    wr.close();
                } catch (IOException e) {}
                wr = null;
            }
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {}
                in = null;
            }
        }
        // sb is set on both the 200 and the non-200 branch, and failing paths exit before this
        // line.
        return sb.toString();
    }

    // XOR-decodes a string with a running key
    public static String indexOf(String str, int key)
    {
        int mask = 0x5F;
        char[] chars = str.toCharArray();
        for(int idx = 0; idx < chars.length; idx++){
            // Same transform as DellWarrantyConsoleClient.regionMatches with the parameters in the
            // other order.
            chars[idx] = (char)(key & mask ^ chars[idx]);
            key++;
        }
        return String.valueOf(chars).intern();
    }
}
