/*
 * Stand-in for the outside update library's IUpdateServiceConfiguration: where the update service
 * is and the device facts sent to it.
 */
package com.mimeren.browser.update.service;

public interface IUpdateServiceConfiguration {
    String getHost();

    String getAndroidIdHash();

    String getOsType();

    String getOsVersion();

    String getCpuName();

    String getModel();

    String getRom();
}
