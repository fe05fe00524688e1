/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.module;

/**
 * Base of an application module. The host calls a module's onAppStart/onAppStop(IApplicationInstance)
 * by name, so this class declares no methods.
 */
public class ModuleBase {
}
