/*
 * No payload fields; any data key in the JSON is ignored.
 */
package com.sollator.zqxy.response;

public class OpenOrCloseCodeResponse extends BaseEntity {
}
