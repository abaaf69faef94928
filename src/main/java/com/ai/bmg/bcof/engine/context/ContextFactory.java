/*
 * Hands every caller the one shared Context, created at class load.
 */
package com.ai.bmg.bcof.engine.context;

public class ContextFactory {
	private static final Context context = new Context();

	public static Context getContext() {
		return context;
	}
}
