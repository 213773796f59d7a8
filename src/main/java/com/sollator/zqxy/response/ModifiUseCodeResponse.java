/*
 * Carries no payload; Gson sets only error_code and message from BaseEntity.
 */
package com.sollator.zqxy.response;

public class ModifiUseCodeResponse extends BaseEntity {
}
