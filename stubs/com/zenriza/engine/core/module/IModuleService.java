package com.zenriza.engine.core.module;

/**
 * Stand-in for the engine's module service, as the designer hands it in.
 */
public interface IModuleService {

	/** The module of that name, or null when there is none. */
	IModule getModule(String name);

	interface IModule {
		IModuleDescriptor getDescriptor();
	}

	interface IModuleDescriptor {
		/** The module that this one is based on, or null. */
		IBaseModuleInfo getBaseModuleInfo();
	}

	interface IBaseModuleInfo {
		String getId();
	}
}
