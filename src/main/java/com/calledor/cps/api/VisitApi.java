/*
 * Answers each userRegister call with code 0 and an empty message and result, without reading
 * parameters.
 */
package com.calledor.cps.api;

import com.facebook.react.bridge.ReactContext;
import com.calledor.cps.bridge.ApiContext;
import com.calledor.cps.bridge.ApiJsInterface;

public class VisitApi {
    private ReactContext m_context;
  	private String lastPage;

    public VisitApi(ReactContext reactContext) {
        this.m_context = reactContext;
    }

	@ApiJsInterface
	public void userRegister(ApiContext context){
		context.setReturn(0, "", "");
	}
}
