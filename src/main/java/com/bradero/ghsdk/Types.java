/*
 * Declares the callback interfaces and integer-coded enums that the SDK passes between its parts.
 * Each enum stores its integer in `_code`. `toInt` exposes that integer, and `fromInt` maps a raw
 * integer back to a constant by scanning `values()` in declaration order. An unrecognised integer
 * falls back to a default constant instead of throwing. `Error` wraps a single `ErrorCode`.
 */
package com.bradero.ghsdk;

public class Types {
  public interface GlobalIdListener {
    void onChanged(String globalId); }

  public interface InAppPurchaseEventCallback {
    void onPurchaseStarted(String productId, double price, String currencyCode);
    void onPurchaseSucceeded(String productId, double price, String currencyCode, String receipt);
    void onPurchaseProductRestored(String productId, double price, String currencyCode, String receipt);
    void onPurchaseRestoreCompleted();
    void onPurchaseRestoreFailed(int errorCode);
    void onPurchaseFailed(String productId, double price, String currencyCode, int errorCode);
  }

  /**
   * The `code` field is public and mutable, and it stays null until a caller assigns it.
   */
  public static class Error {
    public ErrorCode code;
  }

  public enum LogLevel {
    kLogLevelNone(0),
    kLogLevelFatal(1),
    kLogLevelError(2),
    kLogLevelWarn(3),
    kLogLevelInfo(4),
    kLogLevelDebug(5),
    kLogLevelAll(6);

    /**
     * Set once by the constructor to the integer listed beside each constant, for example 4 for
     * `kLogLevelInfo`.
     */
    private int _code;

    private LogLevel(int code) {
      _code = code;
    }

    public int toInt() {
      return _code;
    }

    /**
     * Any code outside 0..6, such as 9 or -1, returns `kLogLevelNone`, so an unknown level is
     * indistinguishable from an explicit 0.
     */
    public static LogLevel fromInt(int code) {
      for (LogLevel logLevel : LogLevel.values()) {
        if (logLevel.toInt() == code) {
          return logLevel;
        }
      }

      return kLogLevelNone;
    }
  }

  public enum NetworkStatus {
    kUnknown(-1),
    kNotReachable(0),
    kReachableViaWiFi(1),
    kReachableViaWWAN(2);

    private int _code;

    private NetworkStatus(int code) {
      _code = code;
    }

    public int toInt() {
      return _code;
    }

    /**
     * Codes other than -1..2 map to `kUnknown`, so `fromInt(3)` and `fromInt(-1)` both yield
     * `kUnknown`.
     */
    public static NetworkStatus fromInt(int code) {
      for (NetworkStatus networkStatus : NetworkStatus.values()) {
        if (networkStatus.toInt() == code) {
          return networkStatus;
        }
      }

      return kUnknown;
    }
  }

  public enum HttpMethod {
    kUnknown(-1),
    kHttpPost(0),
    kHttpGet(1),
    kHttpHead(2);

    private int _code;

    private HttpMethod(int code) {
      _code = code;
    }

    public int toInt() {
      return _code;
    }

    /**
     * Only 0, 1 and 2 resolve to real methods, and everything else becomes `kUnknown`.
     * `sendHttpRequest` relies on this to reject unsupported codes.
     */
    public static HttpMethod fromInt(int code) {
      for (HttpMethod httpMethod : HttpMethod.values()) {
        if (httpMethod.toInt() == code) {
          return httpMethod;
        }
      }

      return kUnknown;
    }
  }

  public enum ErrorCode {
    kUnknown(-1),
    kNoError(0),
    kUninitialized(1),
    kTargetNotReachable(2),
    kCannotStartDownload(3),
    kAliasAlreadyExists(4),
    kDownloadActive(5),
    kIdDoesNotExist(6),
    kFullGameUnlocked(7),
    kNoAvailableProduct(8),
    kAlreadyDisplayed(9);

    private int _code;

    private ErrorCode(int code) {
      _code = code;
    }

    public int toInt() {
      return _code;
    }

    /**
     * An unlisted code such as 11 or -5 becomes `kUnknown` (-1) rather than failing.
     */
    public static ErrorCode fromInt(int code) {
      for (ErrorCode errorCode : ErrorCode.values()) {
        if (errorCode.toInt() == code) {
          return errorCode;
        }
      }

      return kUnknown;
    }
  }
}
