/*
 * Tests the login screen and MainActivity's site list. openLogin builds MainActivity, answers the
 * intro's request with RESULT_OK and builds the LoginActivity it asks for next; returnToMain
 * carries the login's result back, after which MainActivity loads and shows the user's sites. The
 * tests cover empty fields and server refusals, unreachable or empty replies, how the installed
 * list and the NVR tables combine into the shown sites, saved credentials with auto login, logout,
 * back on the login screen and the remembered list or grid layout.
 */
package com.norvivio.hdc.ui;

import static com.norvivio.hdc.TestSupport.idle;
import static com.norvivio.hdc.TestSupport.lastDialogMessage;
import static com.norvivio.hdc.TestSupport.layout;
import static com.norvivio.hdc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.duks.suho.R;
import com.norvivio.hdc.SuhoConfig;
import com.norvivio.hdc.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginAndSitesTest {
    /**
     * Replaced by every openLogin call, so the helpers always talk to the latest MainActivity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.useSiteService();
    }

    /** MainActivity up to the login screen it asks for after the intro. */
    private LoginActivity openLogin() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(intro.intent, Activity.RESULT_OK, null);
        return loginFor(shadowOf(main).getNextStartedActivityForResult().intent);
    }

    private LoginActivity loginFor(Intent intent) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent);
        // The caller is set before setup so the login screen sees MainActivity as its calling
        // activity from its first lifecycle call.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(main, MainActivity.class));
        return controller.setup().get();
    }

    private void type(LoginActivity login, String id, String pwd) {
        ((EditText) login.findViewById(R.id.et_id)).setText(id);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(pwd);
        // Clicking the login text submits what was typed; the outcome shows as a dialog message or
        // as the screen finishing with a result.
        login.findViewById(R.id.tv_login).performClick();
    }

    /** Hands the login screen's result to MainActivity, as the system does. */
    private void returnToMain(LoginActivity login) {
        ShadowActivity shadow = shadowOf(login);
        // The login's own intent is passed as the request, together with the result code and data
        // the login set before finishing.
        shadowOf(main).receiveResult(login.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    private RecyclerView siteList() {
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // The adapter fills asynchronously, so the list is polled for up to 10 s and then laid out
        // so its rows exist as children.
        waitFor("the site list", () -> list.getAdapter().getItemCount() > 0, 10000);
        layout(list);
        return list;
    }

    private String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void loginShowsTheUsersInstalledSitesSortedByName() {
        LoginActivity login = openLogin();
        type(login, "demo", "demo1234");
        waitFor("login", login::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("demo", shadowOf(login).getResultIntent().getStringExtra("user_id"));

        returnToMain(login);
        RecyclerView list = siteList();
        // E500 is granted but not installed
        assertEquals(4, list.getAdapter().getItemCount());
        String[] names = {"가람 현장", "나래 현장", "다온 현장", "라온 현장"};
        // Only laid-out children are compared, in name order.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(names[i], text(list.getChildAt(i), R.id.tv_name));
        }
        android.view.View first = list.getChildAt(0);
        assertEquals("예시도 가상시 샘플로 1", text(first, R.id.tv_address));
        // The rate text keeps one decimal while the progress bar gets the integer part: 57.9%
        // shows as 57.
        assertEquals("57.9%", text(first, R.id.tv_percent));
        assertEquals(57, ((ProgressBar) first.findViewById(R.id.progress)).getProgress());

        // a row opens its live view
        first.findViewById(R.id.layout_root).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("A100", detail.getStringExtra("nvr_id"));
        main.findViewById(R.id.iv_library).performClick();
        assertEquals(CaptureListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAndRefusalsShowTheirMessages() throws Exception {
        LoginActivity login = openLogin();
        // Empty fields are refused with a dialog; the wrong password and the unknown id are
        // refused by the service, each with its own message.
        type(login, "", "x");
        assertEquals("아이디를 입력해 주세요.", lastDialogMessage());
        type(login, "demo", "");
        assertEquals("비밀번호를 입력해 주세요.", lastDialogMessage());

        type(login, "demo", "wrong");
        waitFor("refusal", () -> "비밀번호가 일치하지 않습니다.".equals(lastDialogMessage()), 10000);
        type(login, "nobody", "x");
        waitFor("refusal", () -> "등록되지 않은 아이디입니다.".equals(lastDialogMessage()), 10000);
        assertFalse(login.isFinishing());

        // Binding port 0 picks a free port; once the try block closes the socket nothing listens
        // there, so the login request cannot connect.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            SuhoConfig.Prefs.setSiteServiceUrl(login, "http://127.0.0.1:" + closed.getLocalPort());
        }
        type(login, "demo", "demo1234");
        waitFor("no server", () -> "인터넷 연결을 확인해주세요.".equals(lastDialogMessage()), 10000);

        // an empty reply is no answer either
        ShadowDialog.reset();
        SuhoConfig.Prefs.setSiteServiceUrl(login, TestSupport.answering(request -> ""));
        type(login, "demo", "demo1234");
        waitFor("empty reply", () -> "인터넷 연결을 확인해주세요.".equals(lastDialogMessage()), 10000);
    }

    /** Logs demo in against the stand-in, then lets setUrls point the app elsewhere before the list loads. */
    private int sitesAfter(java.util.function.Consumer<LoginActivity> setUrls) throws Exception {
        // Reset on each call, since earlier calls changed the URLs through setUrls.
        TestSupport.useSiteService();
        LoginActivity login = openLogin();
        type(login, "demo", "demo1234");
        waitFor("login", login::isFinishing, 10000);
        // The URLs change after login but before MainActivity gets the result, so only the loading
        // of the sites uses them.
        setUrls.accept(login);
        returnToMain(login);
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        // The count is read once the loading dialog closes, since an empty result gives no count
        // to poll for.
        waitFor("the site list", () -> !loading.isShowing(), 10000);
        return ((RecyclerView) main.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    @Test
    public void emptyRepliesListOnlyTheUsersOwnSites() throws Exception {
        String empty = TestSupport.answering(request -> "");
        // no installed list: every granted site, E500 too, as when it can't be fetched
        assertEquals(5, sitesAfter(login -> SuhoConfig.Prefs.setCctvHostUrl(login, empty)));
        // no NVR ids for the user: no sites, whatever the site service says of other ids
        String noIds = TestSupport.answering(request -> request.contains("GetUserNvrTable") ? ""
                : "<r><site_nvr_table><NVRID>X1</NVRID><NAME>X</NAME></site_nvr_table></r>");
        assertEquals(0, sitesAfter(login -> {
            SuhoConfig.Prefs.setSiteServiceUrl(login, noIds);
            SuhoConfig.Prefs.setCctvHostUrl(login, empty);
        }));
        // no details for an installed site: it is left out
        String noDetails = TestSupport.answering(request -> request.contains("GetUserNvrTable") ? "<r><nvrId>A100</nvrId></r>" : "");
        // Only the user's table names A100; every other request, details included, gets an empty
        // body, and the site drops out.
        assertEquals(0, sitesAfter(login -> SuhoConfig.Prefs.setSiteServiceUrl(login, noDetails)));
    }

    @Test
    public void savedIdAndPasswordLogInByThemselvesButNotAfterLogout() {
        LoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.cb_save_id)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.cb_save_pwd)).setChecked(true);
        // With both save boxes ticked, the next login screen fills in id and password and logs in
        // without a click.
        type(login, "demo", "demo1234");
        waitFor("login", login::isFinishing, 10000);
        returnToMain(login);
        siteList();

        // A fresh MainActivity and login screen show the stored id and finish by themselves with
        // demo as user_id.
        LoginActivity again = openLogin();
        assertEquals("demo", ((EditText) again.findViewById(R.id.et_id)).getText().toString());
        waitFor("auto login", again::isFinishing, 10000);
        assertEquals("demo", shadowOf(again).getResultIntent().getStringExtra("user_id"));

        // logout: confirm, the list is emptied and the login screen comes without auto login
        returnToMain(again);
        RecyclerView list = siteList();
        main.findViewById(R.id.iv_back).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("로그아웃 하시겠습니까?", lastDialogMessage());
        // Confirming logout empties the adapter and starts the login screen for a result with
        // is_back set to true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(loginIntent.getBooleanExtra("is_back", false));
        LoginActivity afterLogout = loginFor(loginIntent);
        // The saved password is still filled in, but with is_back the screen does not log in:
        // after a second of real time it has not finished and has set no result.
        assertEquals("demo1234", ((EditText) afterLogout.findViewById(R.id.et_pwd)).getText().toString());
        long until = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > until, 2000);
        assertFalse(afterLogout.isFinishing());
        assertNull(shadowOf(afterLogout).getResultIntent());
    }

    @Test
    public void backOnTheLoginScreenClosesTheApp() {
        LoginActivity login = openLogin();
        // Back leaves a result that, once handed to MainActivity, makes it finish.
        login.onBackPressed();
        returnToMain(login);
        assertTrue(main.isFinishing());
    }

    @Test
    public void listOrGridIsRememberedAcrossLaunches() {
        openLogin();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // The tile button switches to a GridLayoutManager and stores TYPE_GRID in the preferences.
        main.findViewById(R.id.iv_tile).performClick();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(MainActivity.TYPE_GRID, SuhoConfig.Prefs.getMainListType(RuntimeEnvironment.getApplication()));

        // A second MainActivity starts in grid from the stored type; the list button switches back
        // and stores TYPE_LIST.
        openLogin();
        list = main.findViewById(R.id.recyclerview);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        main.findViewById(R.id.iv_list).performClick();
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(MainActivity.TYPE_LIST, SuhoConfig.Prefs.getMainListType(RuntimeEnvironment.getApplication()));
    }
}
