package com.ai.bmg.bcof.engine.context;

/**
 * The engine's settings, read from the JVM's system properties.
 */
public class Context {
	public String getProperty(String name) {
		return System.getProperty(name);
	}
}
