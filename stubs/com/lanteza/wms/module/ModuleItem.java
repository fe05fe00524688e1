/* Stand-in for the streaming server that loads this plug-in (its API cannot be had): see README. */
package com.lanteza.wms.module;

/** One entry of an application instance's module list. */
public class ModuleItem {
	private String name;
	private String description;
	private String baseClass;
	private Object instance;

	public ModuleItem(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setInstance(Object instance) {
		this.instance = instance;
	}

	public Object getInstance() {
		return instance;
	}
}
