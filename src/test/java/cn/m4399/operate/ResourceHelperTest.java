/*
 * Checks that SDK resources looked up by name through ResourceHelper and ResourceUtils resolve in
 * the application's package once ViewInflater is installed. It also checks that the installed
 * builder's settings reach the dialog theme, the animations and the User-Agent header, and that an
 * unknown name gives 0.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.res.Resources;
import android.view.View;

import cn.m4399.operate.support.network.HttpHeaders;
import cn.m4399.operate.support.network.UserAgentPart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceHelperTest {

    /**
     * Builds and installs the core as SdkInitFlow.setupSdk does: the builder's own settings
     * already look resources up by name, before install.
     */
    @Before
    public void installLikeSdkInitializer2() {
        ViewInflater.Builder builder = new ViewInflater.Builder(RuntimeEnvironment.getApplication());
        // The title, enter animation and animation style are looked up by name while the builder
        // is being built, before install, so these lookups must already work with no core
        // installed.
        builder.setLibName("operate")
                .setTitle(ResourceUtils.getString(ResourceUtils.getResId("m4399_action_confirm")))
                .setUserAgent(new UserAgent("AcmeOperateSDK Environment:Test"))
                .setHeaders(new UserAgentPart(0, "OneKeyLoginSDK/2.8.0"))
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setEnterAnim(ResourceUtils.getAnimId("m4399_ope_support_slide_in_right"))
                .setAnimStyle(ResourceUtils.getStyleId("m4399.Anim.Slide"))
                .setDomainRecovery(new String[][]{{"api.acme.example", "ext-sdk.acme-backup.example"}},
                        new String[]{"https://api.acme.example/resource/openapiv2/check.html"}, null);
        ViewInflater.install(builder);
    }

    @Test
    public void namesResolveInTheAppPackage() {
        // Inflating by layout name and then finding a child by id name checks that both lookups
        // hit the same package.
        View root = ViewInflater.inflate(ResourceHelper.getLayout("m4399_ope_support_activity"));
        assertNotNull(root.findViewById(ResourceHelper.getId("m4399_ope_fragment_container")));
        // For an id resource, getId and getResId must return the same value.
        assertEquals(ResourceHelper.getId("m4399_ope_fragment_container"), ResourceHelper.getResId("m4399_ope_fragment_container"));
        assertEquals("取消", ResourceHelper.getString(ResourceHelper.getResId("m4399_action_cancel")));
        assertEquals(0xFF27C089, ResourceUtils.colorOf("m4399_color_primary"));
        // The nav height dimension must equal 44 dp converted to pixels by ResourceHelper.dp.
        assertEquals(ResourceHelper.dp(44), ResourceHelper.getDimenPx(ResourceHelper.dimen("m4399_nav_height")));
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Resource names carry the application's package, so the SDK's resources are found among
        // the app's own.
        assertEquals("com.aldevan.bwdjs:style/m4399.Theme.Dialog.Base", res.getResourceName(ViewInflater.dialogTheme()));
        assertEquals("com.aldevan.bwdjs:anim/m4399_ope_support_slide_in_right", res.getResourceName(ViewInflater.getAnimConfig().enterAnim));
        // The builder's agent and header part reach every request's User-Agent.
        assertEquals("OneKeyLoginSDK/2.8.0 " + System.getProperty("http.agent") + " AcmeOperateSDK Environment:Test",
                HttpHeaders.buildUserAgent());
    }

    @Test
    public void missingNameGivesZeroAndReadingItThrows() {
        // An unknown name resolves to 0 instead of throwing; only reading a resource by that name
        // throws.
        assertEquals(0, ResourceHelper.getResId("m4399_no_such_name"));
        assertEquals(0, ResourceUtils.getStringId("m4399_no_such_name"));
        assertThrows(Resources.NotFoundException.class, () -> ResourceHelper.getString("m4399_no_such_name"));
    }
}
