// Stand-in for the Tencent QQ open SDK: the error a listener gets; the stand-in never reports one.
package com.tencent.tauth;

public class UiError {
}
