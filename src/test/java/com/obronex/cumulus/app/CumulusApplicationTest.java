package com.obronex.cumulus.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CumulusApplicationTest {

    @Test
    public void manifestStartsTheThermostatLineApplication() {
        assertSame(RuntimeEnvironment.getApplication(), CumulusApplication.getInstance());
        assertFalse(CumulusApplication.isSupported());
    }
}
