/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.application;

public interface IApplication {
	String getName();

	void addApplicationInstanceListener(IApplicationInstanceNotify listener);

	/** The named instance, created (and its listeners told) on the first call. */
	IApplicationInstance getAppInstance(String name);
}
