/*
 * Runs the tests under Robolectric with one change to class loading. Classes in org.apache.http
 * and its subpackages are left out of Robolectric's instrumenting loader, so they load from the
 * test class path.
 */
package com.miveria.planner1Lite;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves org.apache.http to the class path, where HttpClient 4.5 stands
 * ahead of the old copies inside android-all.
 */
public class PlannerTestRunner extends RobolectricTestRunner {

    public PlannerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's own configuration for this test method and only adds the
        // exclusion; the trailing dot limits it to that package prefix.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
