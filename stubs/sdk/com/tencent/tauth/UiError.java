// Stand-in for the Tencent QQ SDK's UiError (sign-in service).
package com.tencent.tauth;

public class UiError {

    public String errorDetail;
}
