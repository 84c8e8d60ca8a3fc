/*
 * Stand-in for the AWS Mobile SDK's Lambda invoker (aws-android-sdk-lambda, not served here): the
 * error that a Lambda function answered, with its body (such as {"errorMessage":".."}) as details.
 */
package com.amazonaws.mobileconnectors.lambdainvoker;

import com.amazonaws.AmazonClientException;

public class LambdaFunctionException extends AmazonClientException {
    private final String details;

    public LambdaFunctionException(String message, String details) {
        super(message);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
