/*
 * Uploads a card reading to the server as JSON. uploadMyKad puts each argument under a fixed key
 * and POSTs the object to SERVER_ADDRESS plus /API/uploadMyKad. The connection comes from
 * setUsernamePassword with a Basic Authorization header, and the trimmed response body is
 * returned. Any failure, including a non-200 status, is caught and yields an empty string.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class CServerUtil 
{

  public static String uploadMyKad(String szMacAddress,String szName,String szICNumber,String szAddress1
      ,String szAddress2,String szAddress3,String szState,String szPostcode,String szReligion,String szGender,String szDOB,String szImageBase64)
  {
    String szRespond = "";
    try
    {
      // With JSONObject.put a null value removes the key, so null fields are left out of the
      // request.
      JSONObject json = new JSONObject();
      json.put("MacAddress", szMacAddress);
      json.put("Name", szName);
      json.put("ICNumber", szICNumber);
      json.put("Address1", szAddress1);
      json.put("Address2", szAddress2);
      json.put("Address3", szAddress3);
      json.put("State", szState);
      json.put("Postcode", szPostcode);
      json.put("Religion", szReligion);
      json.put("Gender", szGender);
      json.put("DOB", szDOB);
      json.put("Photo", szImageBase64);

      System.out.println("XXX : Server uploadMyKad Request");

      URL url = new URL(CConstant.SERVER_ADDRESS+"/API/uploadMyKad");

      HttpURLConnection conn = (HttpURLConnection) setUsernamePassword(url);

      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");
      conn.setDoOutput(true);
      // Connection setup waits at most SERVER_TIMEOUT, which is 30 000 ms.
      conn.setConnectTimeout(CConstant.SERVER_TIMEOUT);

      OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
      wr.write(json.toString());
      wr.flush();
      wr.close();

      // A non-200 status throws here and lands in the catch below, so the caller gets an empty
      // string.
      if (conn.getResponseCode() != 200) {
        throw new RuntimeException("Failed : HTTP error code : "
            + conn.getResponseCode());
      }
      BufferedReader br = new BufferedReader(new InputStreamReader(
          (conn.getInputStream())));
      String responseLine = "";
      String szTemp = "";
      // Lines are joined without separators, so the line breaks of the response body are dropped.
      while ((responseLine = br.readLine()) != null) 
      {
        szTemp += responseLine;
      }
      br.close();
      szRespond = szTemp.trim();
      System.out.println("XXX : Server uploadMyKad Response received");
      conn.disconnect();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return szRespond;
  }



  private static URLConnection setUsernamePassword(URL url) throws IOException
  {
    URLConnection conn = url.openConnection();
    String userpass = CConstant.API_USERNAME + ":" +CConstant.API_PASSWORD;
    // NO_WRAP keeps the encoded "user:password" on one line, as an HTTP header value needs.
    String szBase64 = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));

    conn.setRequestProperty("Authorization", szBase64);

    return conn;
  }



}
