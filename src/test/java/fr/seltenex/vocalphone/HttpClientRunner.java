package fr.seltenex.vocalphone;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's android-all carries a few org.apache.http classes of its own (conn.ssl, params...)
 * that lack members httpclient 4.5 needs (ews-java-api builds its client with them), so that
 * package is left to the test class path, where httpclient comes ahead of android-all. One of its
 * classes is named too: Robolectric reuses a sandbox whose configuration differs only in packages.
 */
public class HttpClientRunner extends RobolectricTestRunner {
    public HttpClientRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier").build();
    }
}
