package com.telnevia;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that loads gimbalCRC, whose native library a JVM binds to one class loader,
 * from the test class path for every configuration.
 */
public class GimbalTestRunner extends RobolectricTestRunner {
	public GimbalTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.telnevia.gimbalCmd.gimbalCRC")
				.build();
	}
}
