/*
 * Empty subclass: Gson fills only the inherited error_code and message.
 */
package com.sollator.zqxy.response;

public class ForgetCodeResponse extends BaseEntity {
}
