package bzh.caisse.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startsOnTheTill() throws Exception {
        Till till = new Till();
        assertEquals("https://pos.caisse.example/app/pos", till.web.getUrl());
        assertEquals(1, SupportLibReflectionUtil.scripts(till.web).size());
        assertEquals("{\"ok\":true,\"code\":\"available\",\"message\":\"1.2.2\"}", till.call("info", "{}").toString());
    }
}
