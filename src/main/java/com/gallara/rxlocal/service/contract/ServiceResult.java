/*
 * Base of the refill answers; the JSON converter fills isError and errorMessage from each answer.
 */
package com.gallara.rxlocal.service.contract;

/**
 * What every answer of the refill service carries: whether it is an error, and the service's
 * message when it is.
 */
public class ServiceResult {
    public boolean isError;
    public String errorMessage;
}
