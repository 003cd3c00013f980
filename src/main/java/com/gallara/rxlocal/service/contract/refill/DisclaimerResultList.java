/*
 * Answer of getDisclaimers; it carries only ServiceResult's error flag and message.
 */
package com.gallara.rxlocal.service.contract.refill;

import com.gallara.rxlocal.service.contract.ServiceResult;

public class DisclaimerResultList extends ServiceResult {
}
