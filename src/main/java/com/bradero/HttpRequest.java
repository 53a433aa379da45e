/*
 * Sends HTTP requests for native code through one shared OkHttp client with 5 s connect, 10 s
 * write and 20 s read timeouts. sendHttpRequest builds a request from a newline-separated header
 * string and enqueues it. The outcome goes to nativeReceiveData on the GL view's event queue,
 * along with the caller's userDataPtr. Code 0 with null data reports a failure while building the
 * request, on the network, or while reading the body.
 */
package com.bradero;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpRequest
{
    private static final String TAG = "[HM4]";
    private static final Object gMutex = new Object();
    private static final OkHttpClient gHttpClient = 
        new OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build();

    private static long gCount = 0;

    private byte [] mResponseData;
    private int mResponseCode;

    /**
     * Keeps only the code and the body; the headers argument is not stored.
     */
    HttpRequest(int responseCode, Map<String, List<String>> headers, byte [] responseData)
    {
        mResponseCode = responseCode;
        mResponseData = responseData;
    }

    public static void sendHttpRequest(final long userDataPtr, final String url, final String method,
                                       String headers, String body)
    {
        Log.d(TAG, GameHelperUtils.fileAndLine() + " >>> " + method + " (" + url + ")" + "\ndata = " + body + "\nheaders = " + headers);

        try
        {
            Request.Builder requestBuilder = new Request.Builder().url(url);
            // Headers arrive as name=value lines, and an empty string yields none.
            String headerList[] = headers.isEmpty() ? new String[0] : headers.split("\n");
            String fieldValue[] = null;

            // Set before the caller's headers, so a User-Agent line from the caller replaces it,
            // because header() replaces values with the same name.
            requestBuilder.header("User-Agent","OkHttp3");

            int index = 0;
            while( index < headerList.length)
            {
                // Splits at the first = only: "Auth=a=b" gives name Auth and value a=b. A line
                // with no = throws, and the request is reported as failed with code 0.
                fieldValue = headerList[index].split("=",2);
                if( fieldValue.length != 2 )
                {
                    throw new Exception("Could not split \"" + headerList[index] + "\" into 2 fields.");
                }
                requestBuilder.header(fieldValue[0],fieldValue[1]);
                index++;
            }

            // Only these methods get a JSON body; any other method leaves the builder at its
            // default GET.
            if( method.equals("POST") || method.equals("PUT") || method.equals("DELETE") )
            {
                requestBuilder.method(method, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body));
            }

            Request request = requestBuilder.build();

            gHttpClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    Log.e(TAG, GameHelperUtils.fileAndLine() + " >>> " + method + " (" + url + ")" + " Error: OkHttp3.onFailure() > ", e);
                    GHActivity.getGHActivity().getGLView().queueEvent(
                        () -> { nativeReceiveData(userDataPtr, 0, null); });
                }

                public void onResponse(Call call, Response response) throws IOException
                {
                    try (ResponseBody responseBody = response.body())
                    {
                        final int responseCode = response.code();

                        byte[] responseData = responseBody.bytes();
                        // Non-2xx responses still deliver their code and body; only I/O errors map
                        // to code 0.
                        GHActivity.getGHActivity().getGLView().queueEvent(
                            () -> { nativeReceiveData(userDataPtr, responseCode, responseData); });                        
                    }
                    catch (IOException e)
                    {
                        onFailure(call, e);
                    }
                }
            });
        }
        catch (Exception e)
        {
           Log.e(TAG, GameHelperUtils.fileAndLine() + " >>> " + method + " (" + url + ")" + " Error: ", e);
           GHActivity.getGHActivity().getGLView().queueEvent(
               () -> { nativeReceiveData(userDataPtr, 0, null); });
        }
    }

    /**
     * Reads the stream to its end in 16 KB chunks held in memory, and returns null if reading
     * throws; the stream is not closed here.
     */
    public static byte[] readStreamData(InputStream iStream)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buffer = new byte[16384];
            int bufferSize;

            while ((bufferSize = iStream.read(buffer, 0, buffer.length)) != -1)
            {
                out.write(buffer, 0, bufferSize);
            }

            out.flush();
            return out.toByteArray();
        }
        catch(Exception ex)
        {
            return null;
        }
    }


    private static native void nativeReceiveData (long userDataPtr, int responseCode, byte[] responseData);
}
