/*
 * Adds no fields; callers read just inherited error_code and message.
 */
package com.sollator.zqxy.response;

public class CanCelBathCodeResponse extends BaseEntity {
}
