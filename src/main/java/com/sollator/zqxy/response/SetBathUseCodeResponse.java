/*
 * Adds nothing to BaseEntity; success is read from error_code alone.
 */
package com.sollator.zqxy.response;

public class SetBathUseCodeResponse extends BaseEntity {
}
