/*
 * Declares nothing itself; the reply is judged on BaseEntity's fields alone.
 */
package com.sollator.zqxy.response;

public class IssueBookingCodeResponse extends BaseEntity {
}
