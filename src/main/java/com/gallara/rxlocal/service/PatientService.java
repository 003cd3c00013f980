package com.gallara.rxlocal.service;

/**
 * The pharmacy web service's patient calls. The screens make them through VolleyRequestMaker.
 */
public interface PatientService {
}
