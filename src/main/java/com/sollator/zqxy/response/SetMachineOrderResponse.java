/*
 * Bodyless subclass; only error_code and message come from the JSON.
 */
package com.sollator.zqxy.response;

public class SetMachineOrderResponse extends BaseEntity {
}
