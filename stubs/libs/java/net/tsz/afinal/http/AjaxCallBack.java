/*
 * Stand-in for afinal's AjaxCallBack (net.tsz.afinal.http, served by no registry): what a
 * FinalHttp request reports, on the main thread.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {
    public void onSuccess(T t) {
    }

    /** errorNo: the HTTP status, or 0 when no reply came. */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
