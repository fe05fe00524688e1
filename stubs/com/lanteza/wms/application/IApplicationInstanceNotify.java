/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.application;

public interface IApplicationInstanceNotify {
	void onApplicationInstanceCreate(IApplicationInstance appInstance);

	void onApplicationInstanceDestroy(IApplicationInstance appInstance);
}
