/*
 * Stand-in for the AWS Mobile SDK's Lambda invoker (aws-android-sdk-lambda, not served here).
 * build(type) gives a proxy of the interface: each @LambdaFunction method sends its argument, as
 * JSON by field name, to Lambda's Invoke call at the region's "lambda" endpoint, signed with the
 * given credentials, and returns the function's JSON result as the method's type. A function
 * error (header X-Amz-Function-Error) is raised as LambdaFunctionException.
 */
package com.amazonaws.mobileconnectors.lambdainvoker;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.IOUtils;
import com.amazonaws.util.StringUtils;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class LambdaInvokerFactory {
    private final Region region;
    private final AWSCredentialsProvider credentialsProvider;

    /**
     * The context goes unused, so no client context is sent with an invocation, unlike the SDK,
     * which builds one from it.
     */
    public LambdaInvokerFactory(Context context, Regions regions, AWSCredentialsProvider credentialsProvider) {
        this.region = Region.getRegion(regions);
        this.credentialsProvider = credentialsProvider;
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                invoke(method.getAnnotation(LambdaFunction.class), args[0], method.getGenericReturnType()));
    }

    private Object invoke(LambdaFunction function, Object input, Type resultType) throws IOException {
        Gson gson = new Gson();
        byte[] payload = gson.toJson(input).getBytes(StringUtils.UTF8);
        DefaultRequest<Void> request = new DefaultRequest<Void>("lambda");
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(URI.create("https://" + region.getServiceEndpoint("lambda")));
        request.setResourcePath("/2015-03-31/functions/" + URLEncoder.encode(function.functionName(), "UTF-8") + "/invocations");
        String query = "";
        if (!function.qualifier().isEmpty()) {
            request.addParameter("Qualifier", function.qualifier());
            query = "?Qualifier=" + URLEncoder.encode(function.qualifier(), "UTF-8");
        }
        request.setContent(new ByteArrayInputStream(payload));
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("lambda");
        signer.setRegionName(region.getName());
        signer.sign(request, credentialsProvider.getCredentials());
        try {
            HttpsURLConnection connection = (HttpsURLConnection) request.getEndpoint()
                    .resolve(request.getResourcePath() + query).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.getOutputStream().write(payload);
            int status = connection.getResponseCode();
            String reply = IOUtils.toString(status < 300 ? connection.getInputStream() : connection.getErrorStream());
            if (status >= 300) {
                // The raw body becomes the message, with no error code, status or exception
                // subtype parsed from it, unlike the SDK's Lambda client.
                throw new AmazonServiceException(reply);
            }
            String functionError = connection.getHeaderField("X-Amz-Function-Error");
            if (functionError != null) {
                throw new LambdaFunctionException(functionError, reply);
            }
            return gson.fromJson(reply, resultType);
        } catch (IOException e) {
            throw new AmazonClientException("Lambda invocation failed: " + e, e);
        }
    }
}
