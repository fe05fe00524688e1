/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.amf;

/** Common base of the AMF values. */
public abstract class AMFData {
}
