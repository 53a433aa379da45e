/*
 * Supplies device, locale and app details to the SDK, and performs blocking HTTP requests. Several
 * getters read the activity stored by `setMainActivity` and return "" while it is unset, so that
 * call must come first. `sendHttpRequest` maps the method code and numbers the request with a
 * counter shared across threads. It then configures and sends the connection, reads the body
 * through `readConnectionData` and `readStreamData`, logs the exchange and wraps the result in an
 * `HttpResponse`.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

class Util {
  /**
   * Request sequence number used only to tag log lines. It is read and incremented under `_mutex`,
   * so concurrent requests get distinct numbers.
   */
  private static long _count;
  private static final Object _mutex = new Object();
  /**
   * Null until `setMainActivity` runs. The getters that need a context check it and return ""
   * instead of throwing.
   */
  private static Activity _mainActivity;

  public static void setMainActivity(Activity mainActivity) {
    _mainActivity = mainActivity;
  }

  public static Activity getMainActivity() {
    return _mainActivity;
  }

  public static String getCurrentLanguageCode() {
    return Locale.getDefault().getLanguage().toLowerCase();
  }

  /**
   * The default locale's country, lowercased, so "US" becomes "us". It is empty when the locale
   * has no country.
   */
  public static String getCurrentCountryCode() {
    return Locale.getDefault().getCountry().toLowerCase();
  }

  /**
   * `Currency.getInstance` throws `IllegalArgumentException` when the locale's country is missing
   * or unsupported, for example a language-only locale. That case yields "".
   */
  public static String getCurrentCurrency() {
    try {
      return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
    }
    catch (IllegalArgumentException e) {
      return "";
    }
  }

  public static String getPlatform() {
    return Platform.getPlatform();
  }

  public static String getAppId() {
    return _mainActivity != null ? _mainActivity.getApplicationContext().getPackageName() : "";
  }

  public static String getAdId() {
    return Platform.getAdId();
  }

  public static String getDeviceId() {
    return (_mainActivity != null) ? Settings.Secure.getString(_mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID) : "";
  }

  public static String getDeviceModel() {
    return Build.MODEL;
  }

  public static String getDeviceBrand() {
    return Build.BRAND;
  }

  public static String getOsVersion() {
    return String.valueOf(Build.VERSION.RELEASE);
  }

  public static String getAppVersion() {
    try {
      if (_mainActivity != null) {
        // Reports the integer `versionCode`, such as "42", not the version name. A missing package
        // or unset activity yields "".
        PackageInfo info = _mainActivity.getApplicationContext().getPackageManager().getPackageInfo(_mainActivity.getApplicationContext().getPackageName(), 0);
        if (info != null) {
          return String.valueOf(info.versionCode);
        }
      }
    }
    catch (PackageManager.NameNotFoundException e) {}

    return "";
  }

  public static String getBradeRoSdkVersion() {
    return "4.1.0";
  }

  /**
   * The "\\A" delimiter matches only at the start of input, so `next()` returns the whole stream
   * as one token. An empty stream gives "". Closing the scanner also closes the stream.
   */
  public static String convertStreamToString(java.io.InputStream is) {
    Scanner s = new Scanner(is);
    s.useDelimiter("\\A");
    String response = s.hasNext() ? s.next() : "";
    s.close();

    return response;
  }

  /**
   * `method` uses the `HttpMethod` codes. Any other code returns null before a connection is made.
   * `headers` is a JSON object string, or "" for none. A negative `timeout` keeps the connection's
   * default timeouts.
   */
  public static HttpResponse sendHttpRequest(String urlString, String data, int method, String headers, long timeout) {
    final String TAG = "http-request";
    String typeMessage;
    long count;

    Types.HttpMethod type = Types.HttpMethod.fromInt(method);
    switch (type) {
      case kHttpGet:
        typeMessage = "HTTP GET request";
        break;
      case kHttpPost:
        typeMessage = "HTTP POST request";
        break;
      case kHttpHead:
        typeMessage = "HTTP HEAD request";
        break;
      default:
        return null;
    }

    synchronized (_mutex) {
      // Post-increment, so the first request is logged as 0, the next as 1, and so on.
      count = _count++;
    }

    // Stays 0 if an exception occurs before the status is read, so the failure response carries
    // status 0.
    int responseCode = 0;

    try {
      URL url = new URL(urlString);
      HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

      // The same value limits both connecting and each read. Under `HttpURLConnection` rules, 0
      // means wait indefinitely.
      if (timeout >= 0) {
        urlConnection.setConnectTimeout((int)timeout);
        urlConnection.setReadTimeout((int)timeout);
      }

      // Set before the custom headers, so a "Content-Type" or "Accept" key in `headers` replaces
      // these values.
      if (type == Types.HttpMethod.kHttpPost) {
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        urlConnection.setRequestProperty("Accept","application/json");
      }

      // Set the HTTP headers (if they are supplied).
      if (!"".equals(headers)) {
        // A malformed headers string is logged and the request continues without custom headers.
        try {
          JSONObject headersQuery = new JSONObject(headers);
          Iterator<String> headerIterator = headersQuery.keys();
          while (headerIterator.hasNext()) {
            String currentKey = headerIterator.next();
            urlConnection.setRequestProperty(currentKey, headersQuery.getString(currentKey));
          }
        }
        catch (JSONException e) {
          Logger.error(TAG, e);
        }
      }

      // GET is `HttpURLConnection`'s default method, so no `setRequestMethod` call is needed on
      // this branch.
      if (type == Types.HttpMethod.kHttpGet) {
        Logger.info(TAG, typeMessage + " (" + count + "): " + urlString);
      }
      else if (type == Types.HttpMethod.kHttpPost) {
        Logger.info(TAG, typeMessage + " (" + count + "): url=" + urlString + ", data=" + data);

        // Output must be enabled before `connect` and `getOutputStream`, otherwise writing the
        // body fails.
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.connect();

        // Post the parameters in the stream.
        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
        wr.write(data.getBytes("UTF-8"));
        wr.flush();
        wr.close();
      }
      else {
        urlConnection.setRequestMethod("HEAD");
      }

      // For GET and HEAD, this call is what actually opens the connection and sends the request.
      responseCode = urlConnection.getResponseCode();

      String messageResponse = typeMessage + " (" + count + ") sent correctly (status=" + responseCode + ", response=";
      // Non-null for error statuses too, because `readConnectionData` falls back to the error
      // stream.
      byte[] responseData = readConnectionData(urlConnection);

      if (responseData != null) {
        String contentType = urlConnection.getContentType();
        // Text or JSON bodies are logged as UTF-8 text, and any other type goes through
        // `Logger.binaryToString`.
        if ((contentType != null) && ((contentType.indexOf("text") != -1) || (contentType.indexOf("json") != -1))) {
          Logger.debug(TAG, messageResponse + new String(responseData, "UTF-8") + ")");
        }
        else {
          Logger.debug(TAG, messageResponse + Logger.binaryToString(responseData) + ")");
        }
      }
      else {
        Logger.debug(TAG, messageResponse + ")");
      }

      return new HttpResponse(responseCode, urlConnection.getHeaderFields(), responseData);
    }
    catch (Exception e) {
      Logger.error(TAG, typeMessage + " error (" + count + "): " + e.getMessage());
      return new HttpResponse(responseCode, null, null);
    }
  }

  /**
   * Copies the stream in 16 KiB chunks until `read` returns -1, without closing it. An empty
   * stream yields an empty array. A read error, or a null stream, yields null because the
   * exception is caught.
   */
  public static byte[] readStreamData(java.io.InputStream is) {
    int nRead;
    byte[] buffer = new byte[16384];
    ByteArrayOutputStream responseStream;

    try {
      responseStream = new ByteArrayOutputStream();
      while ((nRead = is.read(buffer, 0, buffer.length)) != -1) {
        responseStream.write(buffer, 0, nRead);
      }

      responseStream.flush();

      return responseStream.toByteArray();
    }
    catch (Exception e) {
      return null;
    }
  }

  public static byte[] readConnectionData(java.net.HttpURLConnection urlConnection) {
    InputStream is;
    byte[] responseData;

    // `getInputStream` throws for error statuses such as 404, in which case the error body is read
    // instead.
    try {
      is = urlConnection.getInputStream();
    }
    catch (Exception e) {
      is = urlConnection.getErrorStream();
    }

    // `getErrorStream` can return null. try-with-resources accepts a null resource, and
    // `readStreamData` then returns null. The stream is closed after reading.
    try (InputStream in = is) {
      responseData = readStreamData(in);
    }
    catch (Exception e) {
      responseData = null;
    }

    return responseData;
  }

  // Returns the path of the application shared data folder (creating it if necessary) without a final separator (/).
  public static String getApplicationSharedDataPath() {
    // Null when external storage is not mounted or any step throws. Otherwise the path is the
    // external storage root plus "Android/data/" plus the app id.
    String path = null;

    try {
      String state = Environment.getExternalStorageState();

      if (state.equals(Environment.MEDIA_MOUNTED)) {
        File externalDataDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getAppId());
        externalDataDir.mkdirs();
        path = externalDataDir.getAbsolutePath();
      }
    }
    catch (Exception e) {
      path = null;
    }

    return path;
  }
}
