/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.request;

/** The request that caused a callback; the plug-in only passes it on. */
public class RequestFunction {
}
