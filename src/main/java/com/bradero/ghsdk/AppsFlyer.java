/*
 * Forwards purchase and analytics events to the AppsFlyer SDK entirely through reflection, so this
 * code compiles without that library. Each public method looks up the library classes by name,
 * fetches the singleton through getInstance and invokes its methods, passing the main activity
 * held by Util as the context for logEvent. Any lookup or invocation failure, including the
 * library being absent, surfaces as an exception that is caught and logged through Logger, never
 * rethrown. Purchase validation first registers a proxy listener, at most once successfully, so
 * that validation results get logged.
 */
package com.bradero.ghsdk;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

class AppsFlyer
{
  static private final String _tag = "appsflyer";
  static private final String _className = "com.appsflyer.AppsFlyerLib";
  /**
   * Set only after registration succeeds, so a failed attempt is tried again on the next
   * validation call.
   */
  static private boolean _listenerRegistered = false;

  // Public Methods

  static public void validateAndTrackInAppPurchase(Context context, String base64EncodedPublicKey, String signature, String purchaseData, String price, String currency)
  {
    // Registration runs before the validation call so the proxy is already in place to log the
    // outcome.
    _registerValidationListener();

    try
    {
      Class<?> afLib = Class.forName(_className);
      if (afLib == null)
      {
        return;
      }

      Object inst = afLib.getMethod("getInstance").invoke(null);
      // The final Map argument, for extra parameters, is passed as null; unlike the other methods,
      // this one uses the given context rather than the main activity.
      afLib.getMethod("validateAndLogInAppPurchase",
                      Context.class, String.class, String.class, String.class, String.class, String.class, Map.class)
                      .invoke(inst, context, base64EncodedPublicKey, signature, purchaseData, price, currency, null);

      Logger.info(_tag, "validateAndTrackInAppPurchase method invoked: purchaseData=" + purchaseData + ", signature=" + signature + ", price=" + price + ", currency=" + currency);
    }
    catch(Exception e)
    {
      Logger.error(_tag, e);
    }
  }

  static public void trackInitiatedCheckout(String contentId, double price, String currency) {
    try
    {
      Class<?> afLib = Class.forName(_className);
      Class<?> afEventType = Class.forName("com.appsflyer.AFInAppEventType");
      Class<?> afParams = Class.forName("com.appsflyer.AFInAppEventParameterName");

      if (afLib == null || afEventType == null || afParams == null)
      {
        return;
      }

      Object inst = afLib.getMethod("getInstance").invoke(null);

      // The event name and parameter keys are read from the library's public static constants via
      // get(null), so the map uses whatever key strings the library defines.
      Field event = afEventType.getField("INITIATED_CHECKOUT");
      Field contentIdField = afParams.getField("CONTENT_ID");
      Field priceField = afParams.getField("PRICE");
      Field currencyField = afParams.getField("CURRENCY");

      Method logEventMethod = afLib.getMethod("logEvent", Context.class, String.class, Map.class);

      if (logEventMethod == null || event == null || contentIdField == null || priceField == null || currencyField == null)
      {
        return;
      }

      Map<String, Object> eventValue = new HashMap<String, Object>();
      eventValue.put((String)contentIdField.get(null), contentId);
      // The double is boxed to a Double in the map; the log line below narrows it to float only
      // for display, so 4.99 prints as 4.99.
      eventValue.put((String)priceField.get(null), price);
      eventValue.put((String)currencyField.get(null), currency);

      logEventMethod.invoke(inst, Util.getMainActivity(), event.get(null), eventValue);

      String string_params = "trackInitiatedCheckout method invoked: product=" + contentId + ", price=" + Float.toString((float)price) + ", currency=" + currency;
      Logger.info(_tag, string_params);
    }
    catch (Exception e)
    {
      Logger.error(_tag, e);
    }
  }

  static public void trackPurchase(String contentId, double revenue, String currency, String contentType) {
    try
    {
      Class<?> afLib = Class.forName(_className);
      Class<?> afEventType = Class.forName("com.appsflyer.AFInAppEventType");
      Class<?> afParams = Class.forName("com.appsflyer.AFInAppEventParameterName");

      if (afLib == null || afEventType == null || afParams == null)
      {
        return;
      }

      Object inst = afLib.getMethod("getInstance").invoke(null);

      // Uses the same lookup pattern as trackInitiatedCheckout, with the purchase event, revenue
      // and content type; this method writes no success log.
      Field event = afEventType.getField("PURCHASE");
      Field contentIdField = afParams.getField("CONTENT_ID");
      Field revenueField = afParams.getField("REVENUE");
      Field contentTypeField = afParams.getField("CONTENT_TYPE");
      Field currencyField = afParams.getField("CURRENCY");

      Method logEventMethod = afLib.getMethod("logEvent", Context.class, String.class, Map.class);

      if (logEventMethod == null || event == null || contentIdField == null || revenueField == null || contentTypeField == null || currencyField == null)
      {
        return;
      }

      Map<String, Object> eventValue = new HashMap<String, Object>();
      eventValue.put((String)contentIdField.get(null), contentId);
      eventValue.put((String)revenueField.get(null), revenue);
      eventValue.put((String)currencyField.get(null), currency);
      eventValue.put((String)contentTypeField.get(null), contentType);

      logEventMethod.invoke(inst, Util.getMainActivity(), event.get(null), eventValue);
    }
    catch (Exception e)
    {
      Logger.error(_tag, e);
    }
  }

  static public void trackBackendError(String module, String url, String
          lastError, int lastHttpCode, int nextRetryNumber,
                                       long nextRetryWaitMs)
  {
    try
    {
      Class<?> afLib = Class.forName(_className);
      if (afLib == null)
      {
        return;
      }

      Object inst = afLib.getMethod("getInstance").invoke(null);
      if (inst == null)
      {
        return;
      }

      Method logEventMethod = afLib.getMethod("logEvent", Context.class, String.class, Map.class);
      // A custom event with literal key names rather than library constants; the int and long
      // arguments are boxed as Integer and Long values.
      Map<String, Object> eventValue = new HashMap<String, Object>();
      eventValue.put("module", module);
      eventValue.put("url", url);
      eventValue.put("last_error", lastError);
      eventValue.put("last_http_code", lastHttpCode);
      eventValue.put("next_retry_number", nextRetryNumber);
      eventValue.put("next_retry_wait_ms", nextRetryWaitMs);
      // Sent under the fixed event name ghsdk_backend_error; for example, a module, a url, http
      // code 503, retry 2 and a 4000 ms wait become one event with six entries.
      logEventMethod.invoke(inst, Util.getMainActivity(), "ghsdk_backend_error", eventValue);

      String string_params = "trackBackendError method invoked: module=" +
              module + ", url=" + url + ", last_error=" + lastError +
              ", last_http_code=" + Integer.toString(lastHttpCode) +
              ", next_retry_number=" + Integer.toString(nextRetryNumber) +
              ", next_retry_wait_ms=" + Long.toString(nextRetryWaitMs);
      Logger.info(_tag, string_params);
    }
    catch(Exception e)
    {
      Logger.error(_tag, e);
    }
  }

  static public void trackEvent(String eventName, Map<String, Object> eventData)
  {
    try
    {
      Class<?> afLib = Class.forName(_className);
      if (afLib == null)
      {
        return;
      }

      Object inst = afLib.getMethod("getInstance").invoke(null);

      Method logEventMethod = afLib.getMethod("logEvent", Context.class, String.class, Map.class);
      if (logEventMethod == null)
      {
        return;
      }

      // The caller's map is handed over as is, and the event name is not checked against the
      // library's predefined names.
      logEventMethod.invoke(inst, Util.getMainActivity(), eventName, eventData);

      Logger.info(_tag, "trackEvent: " + eventName + " - data: " + eventData);
    }
    catch(Exception e)
    {
      Logger.error(_tag, e);
    }
  }

  // Internal Types

  private static class AppsFlyerInAppPurchaseValidatorListenerWrapper implements InvocationHandler
  {
    /**
     * Receives every call made on the proxy listener. A call named onValidateInApp logs success,
     * and onValidateInAppFailure logs its first argument when that argument is a String. Any other
     * method is ignored and returns null.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      if(method.getName().equals("onValidateInApp"))
      {
        Logger.info(_tag, "validateAndTrackInAppPurchase succeeded");
      }
      else if(method.getName().equals("onValidateInAppFailure"))
      {
        // Stays empty when there are no arguments or the first one is not a String, so the warning
        // then ends right after the colon.
        String errDescriptionString = "";
        if(args != null)
        {
          Object errDescription = args[0];
          if (errDescription != null && errDescription instanceof String)
          {
            errDescriptionString = (String) errDescription;
          }
        }

        Logger.warn(_tag, "validateAndTrackInAppPurchase error: " + errDescriptionString);
      }

      return null;
    }
  }

  // Internal Methods

  private static void _registerValidationListener()
  {
    // A plain flag, not a lock; it only skips work after one successful registration.
    if(_listenerRegistered)
    {
      return;
    }

    try
    {
      Class<?> afLib = Class.forName(_className);
      Class<?> afInterface = Class.forName("com.appsflyer.AppsFlyerInAppPurchaseValidatorListener");

      if (afLib == null || afInterface == null)
      {
        return;
      }

      Object inst = afLib.getMethod("getInstance").invoke(null);
      Method registerValidatorListenerMethod = afLib.getMethod("registerValidatorListener", Context.class, afInterface);
      // A dynamic proxy implements the library's listener interface at runtime, so no compile-time
      // reference to that interface is needed; its calls are routed to the wrapper above.
      Object p = Proxy.newProxyInstance(
              afInterface.getClassLoader(),
              new Class[]{afInterface},
              new AppsFlyerInAppPurchaseValidatorListenerWrapper());
      registerValidatorListenerMethod.invoke(inst, Util.getMainActivity(), p);

      _listenerRegistered = true;
    }
    catch(Exception e)
    {
      Logger.error(_tag, e);
    }
  }
}
