/*
 * Probes a network host for device information over HTTP and, on success, builds a
 * DeviceInformation for it. run resolves the host name and then calls queryDataSource; run is
 * called either directly or on the thread that doInBackground starts. queryDataSource tries the
 * plain host first and then port 3000 through loadProperties, and getProperty cleans each value
 * before it is stored in ds. Callers can join getThread() before reading getDeviceInformation,
 * which stays null when neither request returned status 200.
 */
package de.elvirix.io;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Properties;

public class DataSource implements Runnable {
  
  InetAddress address;
  DeviceInformation ds;
  /**
   * Set to true only once a properties response was received and ds was filled from it.
   */
  boolean confirmed = false;
  
  public DataSource(InetAddress newAddress) {
    address = newAddress;
  }

  Thread t;
  public void doInBackground() {
    t = new Thread(this);
    t.start();
  }
  
  public Thread getThread() {
    return t;
  }
  
  public void run() {
    // Resolves the host name first, which can block on a reverse lookup; InetAddress keeps the
    // result, so the URLs built in queryDataSource reuse it.
    address.getHostName();
    queryDataSource();
  }
  
  public InetAddress getInetAddress() {
    return address;
  }
  
  public DeviceInformation getDeviceInformation() {
    return ds;
  }

  public void setDl2VBusDataSource(DeviceInformation newDs) {
    ds = newDs;
  }
  
  private void queryDataSource() {
    Properties props = loadProperties("http://" + address.getHostName());
    if (props == null) {
      // The second attempt on port 3000 happens only when the first request failed or did not
      // answer with status 200.
      props = loadProperties("http://" + address.getHostName() + ":3000");
    }
    if (props != null) {
      ds = new DeviceInformation(address);
      ds.name = props.getProperty("name", "???");
      ds.url = getProperty(props, "url", "http://" + address.getHostAddress());
      ds.serial = props.getProperty("serial", "???");
      ds.vendor = getProperty(props, "vendor", "RESOL");
      ds.product = getProperty(props, "product", "???");
      ds.version = props.getProperty("version", "???");
      // This second assignment replaces the raw name read above with the cleaned value, or, when
      // the key is missing, with vendor and product joined by a space.
      ds.name = getProperty(props, "name", ds.vendor + " " + ds.product);
      confirmed = true;
    }
  }
  
  private Properties loadProperties(String urlString) {
    Properties props = null;
    HttpURLConnection conn = null;
    try {
      URL url = new URL(urlString + "/cgi-bin/get_resol_device_information");
      conn = (HttpURLConnection)url.openConnection();
      conn.setConnectTimeout(2000);
      conn.setReadTimeout(2000);
      conn.connect();
      if (conn.getResponseCode() == 200) {
        InputStream is = conn.getInputStream();
        props = new Properties();
        props.load(is);
        is.close();
        // Guarantees a url key in every properties object this method returns, so the url default
        // in queryDataSource is not reached; the stored value includes ":3000" when that variant
        // answered.
        if (props.getProperty("url", null) == null) {
          props.setProperty("url", urlString);
        }
      }
    }
    catch (Exception ex) {
      // Failures, including the 2-second connect and read timeouts, are printed and not rethrown;
      // the caller gets null when the failure came before the response was parsed.
      System.out.println("  DataSource Exception: " + ex.toString());
    }
    finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
    return props;
  }
  
  /**
   * Returns defValue untouched when the key is absent, otherwise a cleaned copy of the value: for
   * the raw value `  "My Box " # note` the leading blanks are skipped, the quotes are dropped, the
   * comment is cut off and the result is "My Box " with its quoted trailing space kept.
   */
  String getProperty(Properties props, String key, String defValue) {
    String value = props.getProperty(key, null);
    String result;
    if (value != null) {
      // Remove leading spaces
      int index = 0;
      int length = value.length();
      for (; index<length; index++) {
        char c = value.charAt(index);
        if (!Character.isSpaceChar(c)) {
          break;
        }
      }

      // Copy all chars into result up to a # comment outside of quotes
      int value_length = 0;
      boolean inString = false;
      boolean useEscape = false;
      result = "";
      while (index < length) {
        char c = value.charAt(index);

        // The backslash itself is dropped, and the next char is copied without being tested as a #
        // or a quote.
        if (useEscape) {
          result += c;
          index++;
          useEscape = false;
          continue;
        }
        
        if ((c == '#') && !inString) {
          break;
        }
        else if (c == '\\') {
          useEscape = true;
          index++;
          continue;
        }
        else if (c == '\"') {
          inString = !inString;
          index++;
          continue;
        }
        
        // Store character
        result += c;
        index++;
        
        // Note position after last non-space char
        if (inString || !Character.isSpaceChar(c)) {
          value_length = result.length();
        }
      }
      
      // Remove trailing spaces
      result = result.substring(0, value_length);
    }
    else {
      result = defValue;
    }
    return result;
  }
}
