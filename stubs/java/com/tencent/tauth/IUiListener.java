// Stand-in for the Tencent QQ open SDK: the listener that sign-in and user-info calls answer.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
