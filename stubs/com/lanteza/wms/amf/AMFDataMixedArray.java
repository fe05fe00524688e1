/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.amf;

/** An AMF ECMA array: named values, as an object holds them. */
public class AMFDataMixedArray extends AMFDataObj {
}
