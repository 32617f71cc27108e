// Stand-in for the Sina Weibo Android SDK: the error a request reports; the stand-in raises none.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
