/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.application;

public interface IApplicationNotify {
	void onApplicationCreate(IApplication application);

	void onApplicationDestroy(IApplication application);
}
