/*
 * Fetches a URL with an HTTP GET and returns the response body as a String, logging the URL and
 * the result to standard output. URLs starting with "sms" use an XConnection and all others use
 * Connector.open; either way the connection is cast to HttpConnection. Any exception yields a
 * fixed error message instead of being thrown.
 */
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpUtil
{
    public static String sendGet(String url)
    {
        HttpConnection httpConnection = null;
        InputStream is = null;
        String result = "";
        StringBuffer stringbuffer = new StringBuffer();
        System.out.println((new StringBuffer()).append("url=").append(url).toString());
        try
        {
            String temp = url;
            Connection connection;
            XConnection xConnection = new XConnection();
            // "sms" URLs go through XConnection instead of the generic connector
            if(temp.startsWith("sms"))
                connection = xConnection;
            else
                connection = Connector.open(temp);
            // A connection that does not implement HttpConnection throws ClassCastException here,
            // and the catch below turns it into the error message.
            httpConnection = (HttpConnection)connection;

            httpConnection.setRequestMethod("GET");
            is = httpConnection.openInputStream();
            int ch;
            while((ch = is.read()) != -1) 
                stringbuffer.append((char)ch);
            System.out.println((new StringBuffer()).append("result=").append(stringbuffer.toString()).toString());
            result = stringbuffer.toString();
        }
        catch(Exception e)
        {
            result = "Server Not Response, or Network is not avaiable.\n";
            System.out.println((new StringBuffer()).append("Exception at sendGet, exception=").append(e.toString()).toString());
        }
        finally
        {
            // Separate try blocks let the connection close even if closing the stream fails.
            try
            {
                if(is != null)
                    is.close();
            }
            catch(Exception exception1) { }
            try
            {
                if(httpConnection != null)
                    httpConnection.close();
            }
            catch(Exception exception2) { }
        }
        return result;
    }

}
