/*
 * Stand-in for the AWS Mobile SDK's Lambda invoker (aws-android-sdk-lambda, not served here): marks
 * an interface method of LambdaInvokerFactory.build as a call of the named Lambda function.
 */
package com.amazonaws.mobileconnectors.lambdainvoker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LambdaFunction {
    String functionName();

    /** A version or alias; empty for the function's latest code. */
    String qualifier() default "";
}
